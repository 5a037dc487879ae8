/*
 * LinkedCore.longs returns this over a snapshot of long keys.
 */
package valvadex.util;

public interface LongEnumer {
	public boolean hasMoreElements();

	public long nextLong();
}

/*
 * Enumeration-style cursor over primitive ints, returned by the int maps' keys().
 */
package valvadex.util;

public interface IntEnumer {
	public boolean hasMoreElements();

	public int nextInt();
}

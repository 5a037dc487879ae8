/*
 * Pull-style string source: check hasMoreElements before each nextString.
 */
package valvadex.util;

public interface StringEnumer {
	public boolean hasMoreElements();

	public String nextString();
}

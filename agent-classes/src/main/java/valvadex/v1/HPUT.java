/*
 * Single-method contract that stores a string value under a string key.
 */
package valvadex.v1;

public interface HPUT {
	public void put(String key, String value);
}

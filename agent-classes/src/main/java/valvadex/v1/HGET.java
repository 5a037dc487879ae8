/*
 * Single-method contract that returns a string for a given string key.
 */
package valvadex.v1;

public interface HGET {
	public String get(String key);
}

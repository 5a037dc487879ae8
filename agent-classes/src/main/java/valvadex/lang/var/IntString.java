package valvadex.lang.var;

/** A mutable int and String pair. */
public class IntString {
	/**
	 * Both fields are public and read or written directly, with no accessors or locking.
	 */
	public int v1;
	public String v2;
}

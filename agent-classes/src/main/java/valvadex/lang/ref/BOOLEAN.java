package valvadex.lang.ref;

/** A mutable boolean, used as an out-parameter. */
public class BOOLEAN {
	/**
	 * Starts false until a callee sets it to pass a result back.
	 */
	public boolean value;
}

package valvadex.lang.ref;

/** A mutable byte, used as an out-parameter. */
public class BYTE {
	/**
	 * Starts at 0 until a callee sets it to pass a result back.
	 */
	public byte value;
}

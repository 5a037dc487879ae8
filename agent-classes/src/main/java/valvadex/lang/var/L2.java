package valvadex.lang.var;

/** Two mutable longs. */
public class L2 {
	/**
	 * Both fields start at 0 and have no accessors or locking.
	 */
	public long v1, v2;
}

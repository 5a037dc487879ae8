package valvadex.lang;

/** A handler of two arguments. */
public interface H2<A, B> {
	/**
	 * Any exception may escape, so the caller must handle it.
	 */
	void process(A a, B b) throws Exception;
}

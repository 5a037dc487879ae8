package valvadex.lang;

/** A handler of one argument. */
public interface H1<T> {
	/**
	 * Any exception may escape, so the caller must handle it.
	 */
	void process(T t) throws Exception;
}

package valvadex.io;

/**
 * Unchecked wrapper of the IOException that a DataInputX/DataOutputX call met; getCause() returns it.
 */
public class DataIOException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DataIOException(Throwable cause) {
		// The message becomes cause.toString(), as RuntimeException(Throwable) sets it.
		super(cause);
	}
}

package valvadex.lang;

/** Unchecked signal that stops a search, e.g. a class that cannot be loaded. */
public class STOP extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public STOP(String message) {
		// Carries a message only, no cause.
		super(message);
	}
}

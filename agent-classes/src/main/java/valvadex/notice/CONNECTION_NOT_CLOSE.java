package valvadex.notice;

/** An agent-owned error; its simple class name is the error name sent to the collector. */
public class CONNECTION_NOT_CLOSE extends Error {
	private static final long serialVersionUID = 1L;

	/**
	 * Extends Error, so catch (Exception) blocks do not catch it.
	 */
	public CONNECTION_NOT_CLOSE(String message) {
		super(message);
	}
}

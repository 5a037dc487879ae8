package valvadex.notice;

/** An agent-owned error; its simple class name is the error name sent to the collector. */
public class REQUEST_REJECT extends Error {
	private static final long serialVersionUID = 1L;

	public REQUEST_REJECT(String message) {
		// As an Error subclass, it is not caught by catch (Exception).
		super(message);
	}
}

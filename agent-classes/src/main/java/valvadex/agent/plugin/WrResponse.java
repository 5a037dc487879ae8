package valvadex.agent.plugin;

/** The response of an HTTP service as the HttpServiceStart/End scripts get it. */
public class WrResponse {
	/**
	 * Held as given. This class exposes no accessors to scripts.
	 */
	private Object res;

	public WrResponse(Object res) {
		this.res = res;
	}
}

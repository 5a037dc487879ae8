package valvadex.agent.plugin;

/** The request of an HTTP service as the HttpServiceStart/End scripts get it. */
public class WrRequest {
	private Object req;

	public WrRequest(Object req) {
		this.req = req;
	}
}

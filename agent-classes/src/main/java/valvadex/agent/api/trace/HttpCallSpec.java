package valvadex.agent.api.trace;

/** An outgoing call described by the application (TxHttpC, v1 HttpCall). */
public class HttpCallSpec {
	public String host;
	public int port;
	public String url;
	public String driver;
	public String parameter;
	/** The step id sent to the callee in the caller header, 0 if none was sent. */
	public long stepId;

	public HttpCallSpec() {
	}

	/**
	 * driver, parameter and stepId stay at their defaults: null, null and 0.
	 */
	public HttpCallSpec(String host, int port, String url) {
		this.host = host;
		this.port = port;
		this.url = url;
	}
}

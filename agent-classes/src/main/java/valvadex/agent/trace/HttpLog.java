package valvadex.agent.trace;

/** Request/response headers, parameters and cookies picked for the request log; each value array pairs its key array. */
public class HttpLog {
	/**
	 * Every array is null until set; a value array means nothing without its key array.
	 */
	public String[] req_header_key;
	public String[] req_header_value;
	public String[] req_parameter_key;
	public String[] req_parameter_value;
	public String[] req_cookie_key;
	public String[] req_cookie_value;
	public String[] resp_header_key;
	public String[] resp_header_value;
}

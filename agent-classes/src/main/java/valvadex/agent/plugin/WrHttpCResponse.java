/*
 * Gives plugins a read-only view of an HttpcEndValue, the outcome of an HTTP client call: status,
 * status reason, exception, pcode and oid.
 */
package valvadex.agent.plugin;

import valvadex.agent.trace.httpc.HttpcTraceHelper;

public class WrHttpCResponse extends Wrapper {
	private HttpcTraceHelper.HttpcEndValue httpvalue;

	public WrHttpCResponse(HttpcTraceHelper.HttpcEndValue httpvalue) {
		this.httpvalue = httpvalue;
	}

	public String header(String key) {
		return null;
	}

	public long pcode() {
		return httpvalue.pcode;
	}

	public int oid() {
		return httpvalue.oid;
	}

	public int status() {
		return httpvalue.status;
	}

	public String statusReason() {
		return httpvalue.status_reason;
	}

	public Throwable exception() {
		return httpvalue.exception;
	}
}

/*
 * Two byte constants, 1 and 2, for HTTP call status modes.
 */
package valvadex.agent.conf;

public class HttpCallStatusErrorMode {
	public static final byte HTTPC_STATUS_NORMAL = 1;

	public static final byte HTTPC_STATUS_INFO = 2;

}

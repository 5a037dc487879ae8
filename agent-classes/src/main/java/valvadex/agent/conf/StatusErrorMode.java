/*
 * Two byte constants, 1 and 2, for transaction status modes.
 */
package valvadex.agent.conf;

public class StatusErrorMode {
	public static final byte TX_STATUS_NORMAL = 1;

	public static final byte TX_STATUS_INFO = 2;

}

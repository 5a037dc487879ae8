/*
 * Thin static forwarders to the agent Logger for plain, tagged, yellow and red output.
 */
package valvadex.v1;

import valvadex.agent.Logger;

public class Log {
	public static void println(String tag, String message) {
		Logger.println(tag, message);
	}
	public static void println(String message) {
		Logger.println(message);
	}

	public static void yellow(String message) {
		Logger.yellow(message);
	}

	public static void red(String message) {
		Logger.red(message);
	}

}

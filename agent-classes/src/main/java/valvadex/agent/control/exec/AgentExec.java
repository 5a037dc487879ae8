/*
 * Logs exec parameters and update text through Logger.green; exec answers every request with the
 * same fixed string.
 */
package valvadex.agent.control.exec;

import valvadex.agent.Logger;
import valvadex.lang.pack.ParamPack;

public class AgentExec {
	public static String exec(ParamPack p) {
		Logger.green(p.toString());
		return "exec result not implemented";
	}

	public static void update(String text) {
		Logger.green(text);
	}
}

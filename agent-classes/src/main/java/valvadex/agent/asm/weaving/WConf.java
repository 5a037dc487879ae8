/*
 * Holds the agent version string and turns off log-sink hooks according to a loaded name, logging
 * each change.
 */
package valvadex.agent.asm.weaving;

import valvadex.agent.Logger;
import valvadex.agent.asm.logsink.LogBackASM;
import valvadex.agent.asm.logsink.LogSinkLog4jASM;
import valvadex.util.AnsiPrint;

public class WConf {
    public static final String AgentVersion = "2.0";

    public static void loaded(String name) {

        // Order matters: names containing log4j or logback also contain log, so the generic
        // branch, disabling both hooks, applies only to other names.
        if (name.indexOf("log4j") >= 0) {
            LogSinkLog4jASM.enabled = false;
            Logger.println("BCI", AnsiPrint.green("logsink 'log4j' hook=false"));
        } else if (name.indexOf("logback") >= 0) {
            LogBackASM.enabled = false;
            Logger.println("BCI", AnsiPrint.green("logsink 'logback' hook=false"));
        } else if (name.indexOf("log") >= 0) {
            LogBackASM.enabled = false;
            LogSinkLog4jASM.enabled = false;
            Logger.println("BCI", AnsiPrint.green("logsink 'logback, log4j' hook=false"));
        }

    }
}

package valvadex.agent;

import java.lang.instrument.Instrumentation;

import valvadex.agent.boot.AgentBoot;
import valvadex.util.JarUtil;

/**
 * The agent's entry point, named by Premain-Class in the jar's manifest.
 */
public class JavaAgent {
	public static Instrumentation instrumentation;

	/**
	 * Boots the agent once; nothing it meets is thrown into the application.
	 */
	public static void premain(String options, Instrumentation inst) {
		if (instrumentation != null)
			return;
		instrumentation = inst;
		try {
			if (System.getProperty("valvadex.home") == null) {
				System.setProperty("valvadex.home", JarUtil.getJarLocation(JavaAgent.class));
			}
			AgentBoot.boot();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}

package valvadex.agent;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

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
		// A second premain call returns here, so boot runs at most once.
		if (instrumentation != null)
			return;
		instrumentation = inst;
		try {
			// Modules are opened before AgentBoot.boot runs.
			openModules(inst);
			// Defaults to the agent jar's location only when valvadex.home is unset, so
			// -Dvalvadex.home wins.
			if (System.getProperty("valvadex.home") == null) {
				System.setProperty("valvadex.home", JarUtil.getJarLocation(JavaAgent.class));
			}
			AgentBoot.boot();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Opens java.lang to the agent's classes (AddNewClass defines classes through
	 * ClassLoader.defineClass, refused on JDK 16+ otherwise) and the RMI internals RmiTraceHelper
	 * reads. By reflection, as the classes are compiled for Java 8, which has no modules.
	 */
	static void openModules(Instrumentation inst) {
		try {
			// Absent on Java 8; the NoSuchMethodException below then skips all opening.
			Method getModule = Class.class.getMethod("getModule");
			Object agent = getModule.invoke(JavaAgent.class);
			Method redefine = Instrumentation.class.getMethod("redefineModule", getModule.getReturnType(), Set.class,
					Map.class, Map.class, Set.class, Map.class);
			Object layer = Class.forName("java.lang.ModuleLayer").getMethod("boot").invoke(null);
			Method find = layer.getClass().getMethod("findModule", String.class);
			String[][] opens = { { "java.base", "java.lang" }, { "java.rmi", "sun.rmi.server" }, { "java.rmi", "sun.rmi.transport" },
					{ "java.rmi", "sun.rmi.transport.tcp" } };
			for (int i = 0; i < opens.length; i++) {
				// A module missing from the boot layer, for example java.rmi in a trimmed runtime,
				// is skipped.
				Object module = ((Optional<?>) find.invoke(layer, opens[i][0])).orElse(null);
				// Only extraOpens is filled: one package opened to the agent's module, with no
				// reads, exports, uses or provides added.
				if (module != null)
					redefine.invoke(inst, module, Collections.emptySet(), Collections.emptyMap(),
							Collections.singletonMap(opens[i][1], Collections.singleton(agent)), Collections.emptySet(),
							Collections.emptyMap());
			}
		} catch (NoSuchMethodException e) {
			// Java 8: no modules
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}

/*
 * Collects the classes that the registered IASM instances reserve into one ReservedSet, then scans
 * every loaded class and redefines each one the set includes through the agent's Instrumentation.
 * The replacement bytes come from ClassUtil.getByteCode. Redefinition runs in batches of
 * boot_redefine_size, and a failed batch is logged without stopping later batches. Any Throwable
 * escaping run is logged, not rethrown.
 */
package valvadex.agent.dyna;

import java.lang.instrument.ClassDefinition;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.AgentTransformer;
import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.util.ClassUtil;
import valvadex.util.ThreadUtil;

public class DynamicBootHook {

	public void run() {
		try {

			ReservedSet classSet = new ReservedSet();

			List<IASM> asms = AgentTransformer.getInstance().asms;

			for (int i = 0; i < asms.size(); i++) {
				// Every IASM gets the same set before any redefinition starts, so the scan below
				// sees the entries from all of them.
				asms.get(i).reserved(classSet);
			}

			redefine(classSet);

			ThreadUtil.sleep(5L);
		} catch (Throwable t) {
			Logger.println("A102", 10, "boot hook fail: " + t);
		}
	}

	/**
	 * An empty list is a no-op. Exceptions from redefineClasses propagate to the caller, which
	 * logs them per batch.
	 */
	private void redefine(List<ClassDefinition> classSubSet) throws Exception {
		if (classSubSet.size() > 0) {
			ClassDefinition[] cd = classSubSet.toArray(new ClassDefinition[classSubSet.size()]);
			JavaAgent.instrumentation.redefineClasses(cd);
		}
	}

	Configure conf = Configure.getInstance();

	private void redefine(ReservedSet classSet) {
		List<ClassDefinition> classDefList = new ArrayList<ClassDefinition>();
		Class[] c = JavaAgent.instrumentation.getAllLoadedClasses();
		Class lastClass = null;
		for (int i = 0; i < c.length; i++) {
			if (classSet.include(c[i])) {
				// A class whose bytecode comes back null is skipped and does not count toward the
				// batch size.
				byte[] body = ClassUtil.getByteCode(c[i]);
				if (body != null) {
					lastClass = c[i];
					classDefList.add(new ClassDefinition(c[i], body));
					// For example, with boot_redefine_size 50 and 120 matching classes, this
					// flushes two batches of 50, and the block after the loop sends the last 20. A
					// size of 1 or less flushes each class alone.
					if (classDefList.size() >= conf.boot_redefine_size) {
						try {
							redefine(classDefList);
							Logger.println("A104", 10, "Redefine Class : " + lastClass + "+" + classDefList.size());
						} catch (Exception e) {
							Logger.println("A105", 10, "Fail to redefine : " + lastClass + "+" + classDefList.size());
						}

						// The list is cleared even after a failure, so a failed batch is never
						// retried.
						classDefList.clear();
					}
				}
			}
		}
		if (classDefList.size() > 0) {
			try {
				redefine(classDefList);
				Logger.println("A106", 10, "Redefine Class : " + lastClass + "+" + classDefList.size());
			} catch (Exception e) {
				Logger.println("A107", 10, "Fail to redefine : " + lastClass + "+" + classDefList.size());
			}
		}
	}
}

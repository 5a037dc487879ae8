package valvadex.agent.asm;

import java.util.Collections;

import valvadex.agent.ClassDesc;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class ThreadStartASM extends IASM implements Opcodes {
	/** Thread is loaded before the agent starts, so it is redefined at boot when the hook is on. */
	public void reserved(ReservedSet classSet) {
		if (ConfHook.hook_thread_start_enabled)
			classSet.addClass(Collections.singleton("java/lang/Thread"));
	}

	public boolean isTarget(String className) {
		return "java/lang/Thread".equals(className);
	}

	/**
	 * This hook stays off unless it is enabled in the configuration, and it only ever targets
	 * java/lang/Thread.
	 */
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hook_thread_start_enabled) {
			return cv;
		}

		if (isTarget(className)) {
			return new ThreadStartCV(cv, className, false);
		}
		return cv;
	}

}

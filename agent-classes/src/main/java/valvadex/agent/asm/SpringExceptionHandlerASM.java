/*
 * Selects classes for the Spring exception-handler hook, using the configured class and method set
 * plus DispatcherServlet.processHandlerException. It reports those class names as reserved and
 * wraps a matching class's visitor in SpringExceptionHandlerCV with that class's method set.
 */
package valvadex.agent.asm;

import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class SpringExceptionHandlerASM extends IASM implements Opcodes {

	private Map<String, HookingSet> reserved = HookingSet.getHookingClassMethodSet(ConfHook.hook_exception_handler);

	public SpringExceptionHandlerASM() {
		// This runs after the field initializer has parsed the configuration, so the entry is
		// added on top of whatever is configured.
		AsmUtil.add(reserved, "org/springframework/web/servlet/DispatcherServlet", "processHandlerException");
	}

	public void reserved(ReservedSet classSet) {
		classSet.addClass(reserved.keySet());
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		HookingSet mset = reserved.get(className);
		if (mset != null) {
			return new SpringExceptionHandlerCV(cv, mset, className);
		}
		return cv;
	}
}

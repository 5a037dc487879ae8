/*
 * Class transformer for java.util.logging. It registers Logger.log(LogRecord) in a map keyed by
 * internal class name. When ConfHook.hooklog_logger_util_enabled is on, it wraps the matching
 * class in LoggerUtilCV with that method set.
 */
package valvadex.agent.asm.logsink;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class LoggerUtilASM extends IASM implements Opcodes {

	private Map<String, HookingSet> reserved;

	public LoggerUtilASM() {
		reserved = new HashMap<String, HookingSet>();
		String CLASS = "java/util/logging/Logger";
		// The method is given with its full descriptor, which names the LogRecord overload.
		AsmUtil.add(reserved, CLASS, "log(Ljava/util/logging/LogRecord;)V");
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(reserved.keySet());
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {

        // With the flag off, no class is wrapped, even though reserved() still reports the class.
        if (ConfHook.hooklog_logger_util_enabled == false)
            return cv;

		HookingSet mset = reserved.get(className);
		if (mset != null) {
			return new LoggerUtilCV(cv, mset, className);
		}
        


		return cv;
	}

}

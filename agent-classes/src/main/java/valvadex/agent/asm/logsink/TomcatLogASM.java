/*
 * Class transformer for Tomcat's JULI DirectJDKLog. It registers the error, fatal and warn methods
 * by bare name in a class-keyed map. When ConfHook.hooklog_tomcat_enabled is on, it wraps the
 * matching class in LogTomcatCV.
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

public class TomcatLogASM extends IASM implements Opcodes {

	private Map<String, HookingSet> reserved;

	public TomcatLogASM() {
		reserved = new HashMap<String, HookingSet>();
		String CLASS = "org/apache/juli/logging/DirectJDKLog";
		// These names carry no descriptor, unlike the entry registered in LoggerUtilASM.
		AsmUtil.add(reserved, CLASS, "error");
		AsmUtil.add(reserved, CLASS, "fatal");
		AsmUtil.add(reserved, CLASS, "warn");
	}

	@Override
	public void reserved(ReservedSet classSet) {
		// Exposes the registered class names to the shared ReservedSet.
		classSet.addClass(reserved.keySet());
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
        if (ConfHook.hooklog_tomcat_enabled == false)
			return cv;

		HookingSet mset = reserved.get(className);
		if (mset != null) {
			return new LogTomcatCV(cv, mset, className);
		}

		return cv;
	}

}

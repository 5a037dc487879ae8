/*
 * Class transformer that targets Log4j 2's PatternLayout.toText, which is parsed once into a
 * class-to-methods map. When both the config flag and the static switch are on, a matching class
 * is wrapped in Log4jPatternCV.
 */
package valvadex.agent.asm.logsink;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class LogSinkLog4jASM extends IASM implements Opcodes {

    private Map<String, HookingSet> reserved;

    public LogSinkLog4jASM() {
        reserved = new HashMap<String, HookingSet>();
        // The dotted class.method string is handed to HookingSet, which turns it into map entries.
        reserved.putAll(HookingSet.getHookingClassMethodSet("org.apache.logging.log4j.core.layout.PatternLayout.toText"));
    }

    public static boolean enabled = true;

    @Override
    public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
        // Both switches must be on; otherwise no class is wrapped.
        if (ConfHook.hooklog_log4j_enabled == false || enabled == false)
            return cv;
        HookingSet mset = reserved.get(className);
        if (mset != null) {
            return new Log4jPatternCV(cv, mset, className);
        }
        return cv;
    }

    @Override
    public void reserved(ReservedSet classSet) {
        // Passes the map's class names to the shared ReservedSet.
        classSet.addClass(reserved.keySet());
    }
}

/*
 * Class transformer that wraps only the logback LayoutWrappingEncoder class in EncoderCV, and only
 * when both the configuration flag and the static enabled switch are on. Every other class passes
 * through untouched.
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

public class LogBackASM extends IASM implements Opcodes {

	/**
	 * Runtime switch, checked on every transform call together with the ConfHook flag.
	 */
	public static boolean enabled= true;

	/**
	 * Nothing is ever put into this map, so reserved() adds an empty key set.
	 */
	private Map<String, HookingSet> reserved ;

	public LogBackASM() {
		reserved = new HashMap<String, HookingSet>();
	}


	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(reserved.keySet());
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {


		if(ConfHook.hooklog_logback_enabled==false || enabled == false) 
			return cv;
		
		if("ch/qos/logback/core/encoder/LayoutWrappingEncoder".equals(className))
			return new EncoderCV(cv, className);

		return cv;
	}
}

/*
 * Class transformer for a user-configured list of methods. The constructor parses
 * ConfHook.hooklog_custom_methods once into a map keyed by class name, and transform wraps a
 * matching class in LogCustomCV with its HookingSet.
 */
package valvadex.agent.asm.logsink;

import java.util.HashMap;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class LogCustomASM extends IASM implements Opcodes {


	private HashMap<String, HookingSet> target ;
	public LogCustomASM() {
		target=HookingSet.getHookingClassMethodSet(ConfHook.hooklog_custom_methods);
	}
	

	
	@Override
	public void reserved(ReservedSet classSet) {
	}
	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// An empty map skips the lookup, and classes with no entry pass through unchanged.
		if(target.size()==0 )
			return cv;
		HookingSet mset=target.get(className);
		if(mset!=null){
			return new LogCustomCV(cv, mset, className);
		}
		return cv;
	}

}

/*
 * Chooses classes for MethodLogCV by the same order of lookups: configured class patterns, then
 * the direct superclass, then each declared interface. The first match supplies the HookingSet for
 * method selection. transform checks no enable flag, so with empty configuration every lookup
 * misses and the visitor is returned unchanged.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class MethodLogASM extends IASM implements Opcodes {
	
	private List<HookingSet> target=HookingSet.getHookingMethodSet(ConfHook.hook_mlog_patterns);
	private HashMap<String,HookingSet> supers = HookingSet.getHookingClassMethodSet(ConfHook.hook_mlog_supers);
	private HashMap<String,HookingSet> interfaces = HookingSet.getHookingClassMethodSet(ConfHook.hook_mlog_interfaces);
	
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}
	
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) { 
		HookingSet mset=null;
		for(int i=0;i<target.size();i++){
			mset=target.get(i);
			if(mset.classMatch.include(className)){				
				return new MethodLogCV(cv,mset,className);
			}
		}
		// Only the direct superclass name is looked up.
		mset=supers.get(classDesc.superName);
		if(mset!=null){			
			return new MethodLogCV(cv, mset, className);
		}
		// Interfaces are tried in declared order, and a null array skips the loop.
		if(interfaces.size()>0 && classDesc.interfaces!=null){
			for(int i=0;i<classDesc.interfaces.length;i++){	
				mset = interfaces.get(classDesc.interfaces[i]);
				if(mset!=null){				
					return new MethodLogCV(cv, mset, className);
				}
			}
		}
		return cv;	
	}

}

/*
 * Wraps each method accepted by the HookingSet, other than names starting with "<", with
 * MethodLogMV. It passes the full method name built from the class name, method name and
 * descriptor.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

class MethodLogCV extends ClassVisitor implements Opcodes {
	private String className;
	private HookingSet mset;

	public MethodLogCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);		
		this.mset = mset;
		this.className = className;
		// Logs once per class as the visitor is created, before any method is visited.
		Logger.println("MLOG-BCI", className);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null)
			return null;
		if (!mset.isA(name, desc)) {
			return mv;
		}
		
		// Names starting with "<" are <init> and <clinit>, which are never wrapped.
		if (name.startsWith("<"))
			return mv;
		
		String fullname = AsmUtil.makeMethodFullName(className, name, desc);
		return new MethodLogMV(access, name, desc, fullname, mv);
	}

}

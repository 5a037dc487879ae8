/*
 * Wraps the selected methods of one class with MStatMV so that each call is reported to
 * MethodStat. A method is wrapped only if the HookingSet accepts its name and descriptor,
 * AsmUtil.isSpecial does not flag it, and MethodStat returns a usable index for the class.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.trace.MethodStat;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.HashUtil;

class MStatCV extends ClassVisitor implements Opcodes {

	public String className;

	public MStatCV(ClassVisitor cv, HookingSet mset, String className, String idClass) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
		this.idClass = idClass;
	}

	private HookingSet mset;

	private String idClass;

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null)
			return null;

		if (!mset.isA(name, desc)) {
			return mv;
		}
		if (AsmUtil.isSpecial(name)) {
			return mv;
		}

		// The hash and index come from idClass, not from the method name, so every wrapped method
		// of the class shares one index.
		int idClassHash = HashUtil.hash(idClass);
		int name_index = MethodStat.add(idClassHash, idClass);
		// A negative index means MethodStat gave no slot, and the method is left unchanged.
		if (name_index < 0)
			return mv;

		return new MStatMV(access, desc, mv, name_index);
	}

}

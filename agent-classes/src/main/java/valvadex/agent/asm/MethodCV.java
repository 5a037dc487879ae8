/*
 * For each method, decides whether to wrap it with MethodMV. The method must be accepted by the
 * HookingSet, must not be an init method, must have an access level enabled in ConfHook, and must
 * not start with an ignored prefix. The full name and its hash are computed here, once per method
 * at load time, and passed to MethodMV.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.HashUtil;

class MethodCV extends ClassVisitor implements Opcodes {

	public String className;

	public MethodCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	private HookingSet mset;

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null)
			return null;
		if (!mset.isA(name, desc)) {
			return mv;
		}

		if (AsmUtil.isInitMethod(name))
			return mv;
		boolean isPublic = ConfHook.hook_method_access_public_enabled;
		boolean isProtected = ConfHook.hook_method_access_protected_enabled;
		boolean isPrivate = ConfHook.hook_method_access_private_enabled;
		boolean isNone = ConfHook.hook_method_access_none_enabled;
		// The low three bits hold ACC_PUBLIC (1), ACC_PRIVATE (2) and ACC_PROTECTED (4). For
		// example, public static 0x0009 & 7 = 1 takes the public case, and package-private methods
		// give 0 and fall to default.
		switch (access & 7) {
		case Opcodes.ACC_PUBLIC:
			if (isPublic == false)
				return mv;
			break;
		case Opcodes.ACC_PRIVATE:
			if (isPrivate == false)
				return mv;
			break;
		case Opcodes.ACC_PROTECTED:
			if (isProtected == false)
				return mv;
			break;
		default:
			if (isNone == false)
				return mv;
			break;
		}
		if (ConfHook.isIgnoreMethodPrefix(name))
			return mv;
		// The hash is computed during the rewrite, so the woven code only passes an int alongside
		// the name.
		String fullname = AsmUtil.makeMethodFullName(className, name, desc);
		int fullname_hash = HashUtil.hash(fullname);

		return new MethodMV(access, desc, mv, fullname, fullname_hash);

	}

}

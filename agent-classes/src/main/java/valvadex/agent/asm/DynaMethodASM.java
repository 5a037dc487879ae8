/*
 * For classes that DynaBCIMethod.isTargetClass accepts, wraps each concrete, non-special method
 * whose access level is switched on in DynaBCIMethod's flags in a MethodCompomentMV. That visitor
 * is configured with TxMethod's start and end descriptors and with the method's full name and its
 * hash. Rejected classes get the visitor back unchanged, and so do methods of a level whose flag
 * is off.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxMethod;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.control.dyna.DynaBCIMethod;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.HashUtil;

/**
 * Method hooks chosen by command 50 (type=method): the classes in DynaBCIMethod.hookedSet get every
 * method of the chosen access levels bracketed by TxMethod.start and end.
 */
public class DynaMethodASM extends IASM implements Opcodes {
	private static final String TXMETHOD = TxMethod.class.getName().replace('.', '/');

	public void reserved(ReservedSet classSet) {
	}

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc classDesc) {
		if (!DynaBCIMethod.isTargetClass(className))
			return cv;
		Logger.println("BCI", "dyna-method " + className);
		return new ClassVisitor(API, cv) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (mv == null || AsmUtil.isSpecial(name) || (access & (ACC_ABSTRACT | ACC_NATIVE)) != 0)
					return mv;
				// access & 7 keeps the public (1), private (2) and protected (4) bits. A
				// package-private method has none of them, gives 0, and falls to default, where
				// isNone decides.
				switch (access & 7) {
				case ACC_PUBLIC:
					if (!DynaBCIMethod.isPublic)
						return mv;
					break;
				case ACC_PRIVATE:
					if (!DynaBCIMethod.isPrivate)
						return mv;
					break;
				case ACC_PROTECTED:
					if (!DynaBCIMethod.isProtected)
						return mv;
					break;
				default:
					if (!DynaBCIMethod.isNone)
						return mv;
				}
				// The full name and its hash are computed once here, at transform time, and passed
				// to the visitor along with the descriptors.
				String fullname = AsmUtil.makeMethodFullName(className, name, desc);
				return new MethodCompomentMV(access, desc, mv, TXMETHOD, "start",
						"(ILjava/lang/String;)Lvalvadex/agent/api/trace/TxMethodCtx;", "end",
						"(Lvalvadex/agent/api/trace/TxMethodCtx;Ljava/lang/Throwable;)V", HashUtil.hash(fullname), fullname);
			}
		};
	}
}

/*
 * Wraps each method that the component map assigns to a component name with MethodCompomentMV,
 * passing that name and its hash. Init methods and methods with no component are returned
 * unchanged, and every wrapped method is logged under "BCI".
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookComponentMap;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.HashUtil;

class MethodCompomentCV extends ClassVisitor implements Opcodes {
	private final String className;
	private final HookComponentMap.MethodComponentMap methodCompMap;

	public MethodCompomentCV(ClassVisitor cv, HookComponentMap.MethodComponentMap mset, String className) {
		super(IASM.API, cv);
		this.methodCompMap = mset;
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null) {
			return null;
		}

		if (AsmUtil.isInitMethod(name)) {
			return mv;
		}

		// The lookup is by name and descriptor, so overloads can map to different components or
		// none.
		String compName = methodCompMap.getComponent(name, desc);
		if (compName == null) {
			return mv;
		}

		// The class and method name is used only in the log line.
		String classMethod = AsmUtil.makeClassAndMethod(className, name);
		int compHash = HashUtil.hash(compName);

		Logger.println("BCI", compName + "@" + classMethod + desc);
		return new MethodCompomentMV(access, desc, mv, compHash, compName);
	}
}

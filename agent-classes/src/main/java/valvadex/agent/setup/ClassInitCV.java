/*
 * Prints the class header, with its access modifiers and the dotted name in green, when the class
 * is visited. It then prints one indented line per method that AsmUtil.isInitMethod accepts, with
 * the class name in cyan and the argument string.
 */
package valvadex.agent.setup;

import valvadex.agent.AgentTransformer;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.AnsiPrint;

/** ClassFinder -m print:init: prints the class name and its constructors. */
class ClassInitCV extends ClassVisitor implements Opcodes {
	private String className;

	public ClassInitCV() {
		super(IASM.API, AgentTransformer.getClassWriter(ClassCV.classDesc));
	}

	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		// Turns the slash form into the dotted form, e.g. java/util/Map into java.util.Map, which
		// every printed line then uses.
		className = name.replace('/', '.');
		System.out.println(AsmUtil.getClassAccessString(access) + AnsiPrint.green(className));
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		if (AsmUtil.isInitMethod(name))
			System.out.println("\t " + AsmUtil.getMethodAccessString(access, false) + AnsiPrint.cyan(className)
					+ AsmUtil.getArgString(desc));
		// Printing only observes: every method, init or not, still goes on to the class writer
		// unchanged.
		return super.visitMethod(access, name, desc, signature, exceptions);
	}
}

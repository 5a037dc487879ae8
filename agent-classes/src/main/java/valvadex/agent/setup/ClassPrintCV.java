/*
 * Prints a readable outline of a class as ASM visits it, while still forwarding each visit to a
 * class writer. visit prints the header line and records whether the type is an interface,
 * visitMethod prints one line per method, and visitEnd prints the closing brace.
 */
package valvadex.agent.setup;

import valvadex.agent.AgentTransformer;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.AnsiPrint;

class ClassPrintCV extends ClassVisitor implements Opcodes {

	private boolean isInterface;

	/**
	 * Turns internal names into dotted names, for example "java/util/List" into "java.util.List".
	 */
	public static String c(String name) {
		return name.replace('/', '.');
	}

	public ClassPrintCV() {
		super(IASM.API, AgentTransformer.getClassWriter(ClassCV.classDesc));
	}

	public void visit(int version, int access, String name, String signature,
			String superName, String[] interfaces) {

		// The delegate gets the original slash-form names because the dotted conversion happens
		// only afterwards.
		super.visit(version, access, name, signature, superName, interfaces);

		name = c(name);
		superName = c(superName);

		// A plain Object superclass is left out of the header, so only a real superclass prints an
		// extends clause.
		if (superName.equals("java.lang.Object"))
			superName = "";
		else
			superName = " extends " + AnsiPrint.cyan(superName);
		System.out.println(AsmUtil.getClassAccessString(access)
				+ AnsiPrint.green(name) + superName + " "
				+ (interfaces.length > 0 ? "implements "
						+ AnsiPrint.cyan(AsmUtil.infToString(interfaces)) : "")
				+ "{");
		// Saved for visitMethod, which needs it to choose how method access flags are printed.
		isInterface = AsmUtil.isInterface(access);
	}

	public MethodVisitor visitMethod(final int access, final String name,
			final String desc, final String signature,
			final String[] exceptions) {

		MethodVisitor mv = super.visitMethod(access, name, desc, signature,
				exceptions);
		System.out.println("\t " + AsmUtil.getMethodAccessString(access, isInterface)
				+ AsmUtil.getReturnString(desc) + " " + AnsiPrint.cyan(name)
				+ AsmUtil.getArgString(desc));
		return mv;
	}

	/**
	 * Closes the brace that visit opened in the header line.
	 */
	public void visitEnd() {
		System.out.println("}");
	}

}

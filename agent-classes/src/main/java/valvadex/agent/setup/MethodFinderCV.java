/*
 * Passes every class event on to a writer from AgentTransformer.getClassWriter and prints "jar
 * [class] method(args)" for each method whose name equals f_method. The caller sets jar and
 * f_method before visiting; visit must run first so className is set for visitMethod.
 */
package valvadex.agent.setup;

import valvadex.agent.AgentTransformer;
import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/** ClassMethodFinder: prints "jar [class] method(args)" for each method named f_method. */
class MethodFinderCV extends ClassVisitor implements Opcodes {
	public static boolean classOnly;
	public static ClassDesc classDesc = new ClassDesc();

	public String jar;
	public String f_method;
	private String className;

	public MethodFinderCV() {
		super(IASM.API, AgentTransformer.getClassWriter(classDesc));
	}

	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		// Internal names use slashes, so java/lang/String prints as java.lang.String.
		className = name.replace('/', '.');
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		// With f_method null, equals is false for every method, so nothing prints.
		if (name.equals(f_method))
			System.out.println(jar + " [" + className + "] " + name + AsmUtil.getArgString(desc));
		return super.visitMethod(access, name, desc, signature, exceptions);
	}
}

/*
 * Passes each class through a writer built from the shared classDesc and wraps every method
 * visitor in a ClassMV, giving it this visitor, the dotted class name and the method name. When
 * flag is set, later methods skip ClassMV and go straight to the writer.
 */
package valvadex.agent.setup;

import java.util.Stack;

import valvadex.agent.AgentTransformer;
import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/** ClassFinder -m caller: hands each method to ClassMV, which reports calls matching caller.peek(). */
class ClassCV extends ClassVisitor implements Opcodes {
	public static boolean classOnly;
	public static ClassDesc classDesc = new ClassDesc();
	public static Stack<String> caller = new Stack<String>();
	public static Stack<String> spacing = new Stack<String>();

	/** Set once the class was reported in class-only mode. */
	boolean flag;
	private String className;

	public ClassCV() {
		// The writer comes from the static classDesc, which ClassInitCV also uses, so both
		// visitors write with the same description.
		super(IASM.API, AgentTransformer.getClassWriter(classDesc));
	}

	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		// visit runs before any visitMethod, so ClassMV always gets the dotted name, e.g.
		// java/lang/String becomes java.lang.String.
		className = name.replace('/', '.');
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (flag)
			return mv;
		return new ClassMV(this, access, desc, mv, className, name);
	}
}

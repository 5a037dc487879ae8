/*
 * Scans the call instructions of one method during a caller search. It reports the first call
 * whose signature contains the term on top of ClassCV.caller, indented by ClassCV.spacing. The
 * flag field then suppresses further reports for that method.
 */
package valvadex.agent.setup;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.AnsiPrint;

class ClassMV extends MethodVisitor implements Opcodes {
	boolean flag = false;
	private String cname;
	private String mname;
	private String desc;
	ClassCV parent;

	public static String c(String name) {
		return name.replace('/', '.');

	}

	/**
	 * The mv argument is not passed to super, so visited instructions are not forwarded anywhere.
	 */
	public ClassMV(ClassCV parent, int access, String desc, MethodVisitor mv, String cname, String mname) {
		super(IASM.API);
		this.cname = cname;
		this.mname = mname;
		this.desc = desc;
		this.parent = parent;
	}

	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
		if (flag)
			return;

		owner = c(owner);

		// The target is the dotted owner, a dot, the method name, then what AsmUtil renders for
		// the argument and return types.
		String target = owner + "." + name + AsmUtil.getArgString(desc) + AsmUtil.getReturnString(desc);

		if (ClassFinder.debug)
			System.out.println(ClassCV.spacing.peek() + "\t" + "debug call " + target);

		if (target.indexOf(ClassCV.caller.peek()) >= 0) {
			// In class-only mode the parent's flag is set too, and only the class name is printed
			// instead of the full calling method.
			if (ClassCV.classOnly) {
				System.out.println(ClassCV.spacing.peek() + AnsiPrint.yellow(cname) + " -> " + target);
				parent.flag = true;
				flag = true;
			} else {
				System.out.println(ClassCV.spacing.peek() + AnsiPrint.green(cname + "." + mname + AsmUtil.getArgString(this.desc)));
				System.out.println(ClassCV.spacing.peek() + "\t\t -> " + target);
				flag = true;
			}
		}
	}
}

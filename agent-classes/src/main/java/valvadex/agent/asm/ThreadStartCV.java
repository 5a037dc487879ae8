package valvadex.agent.asm;

import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/** Hooks Thread.start()V with ThreadStartMV. */
class ThreadStartCV extends ClassVisitor implements Opcodes {
	private String className;

	/** The boolean is passed as false by the only caller; no use of it is known. */
	public ThreadStartCV(ClassVisitor cv, String className, boolean unused) {
		super(IASM.API, cv);
		this.className = className;
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Only the no-argument start()V is wrapped; every other method of the class passes through
		// unchanged.
		if (mv == null || !"start".equals(name) || !"()V".equals(desc))
			return mv;
		// Logged once for each woven start method, with the internal class name.
		valvadex.agent.Logger.println("BCI", "thread-start " + className);
		return new ThreadStartMV(access, name, desc, mv);
	}
}

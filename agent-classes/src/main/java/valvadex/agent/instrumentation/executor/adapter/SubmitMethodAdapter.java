/*
 * Rewrites the start of an executor method so the task argument is replaced by the value an
 * ExecutorAdvice static method returns for it. The advice method and task type default to
 * wrapRunnable and Runnable, and a subclass may set others. The rest of the method then sees only
 * the wrapped task.
 */
package valvadex.agent.instrumentation.executor.adapter;

import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * submit(Runnable[,Object]): at entry the task in slot 1 is replaced by
 * ExecutorAdvice.wrapRunnable(task, this, owner).
 */
public class SubmitMethodAdapter extends MethodVisitor implements Opcodes {
	private static final String ADVICE = "valvadex/agent/instrumentation/executor/advice/ExecutorAdvice";

	private final int access;
	private final String desc;
	private final String owner;
	private final boolean debug;
	private final String wrapMethod;
	private final String taskType;

	public SubmitMethodAdapter(int access, String desc, MethodVisitor mv, String owner, boolean debug) {
		this(access, desc, mv, owner, debug, "wrapRunnable", "java/lang/Runnable");
	}

	protected SubmitMethodAdapter(int access, String desc, MethodVisitor mv, String owner, boolean debug,
			String wrapMethod, String taskType) {
		super(IASM.API, mv);
		this.access = access;
		this.desc = desc;
		this.owner = owner;
		this.debug = debug;
		this.wrapMethod = wrapMethod;
		this.taskType = taskType;
	}

	@Override
	public void visitCode() {
		super.visitCode();
		if (debug)
			Logger.println("Executor", "wrap task of " + owner + desc);
		boolean isStatic = (access & ACC_STATIC) != 0;
		// An instance method's task is in slot 1 after this. A static method's task is in slot 0
		// and passes null in place of the executor.
		int slot = isStatic ? 0 : 1;
		mv.visitVarInsn(ALOAD, slot);
		if (isStatic)
			mv.visitInsn(ACONST_NULL);
		else
			mv.visitVarInsn(ALOAD, 0);
		mv.visitLdcInsn(owner);
		String t = "L" + taskType + ";";
		// Example for Runnable: descriptor
		// (Ljava/lang/Runnable;Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Runnable;.
		mv.visitMethodInsn(INVOKESTATIC, ADVICE, wrapMethod, "(" + t + "Ljava/lang/Object;Ljava/lang/String;)" + t, false);
		// The result goes back into the task's own slot, so no new local is needed.
		mv.visitVarInsn(ASTORE, slot);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// The added code holds three values on the stack at once (task, executor or null, owner),
		// so the stack is at least 3.
		mv.visitMaxs(Math.max(maxStack, 3), maxLocals);
	}
}

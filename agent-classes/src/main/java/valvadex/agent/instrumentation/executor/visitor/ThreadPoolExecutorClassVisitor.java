/*
 * Hooks ThreadPoolExecutor.execute(Runnable) so its task goes through the executor advice at
 * entry, with ThreadPoolExecutor as owner; the advice uses that owner to skip the FutureTask that
 * submit passes on to execute.
 */
package valvadex.agent.instrumentation.executor.visitor;

import valvadex.agent.asm.IASM;
import valvadex.agent.instrumentation.executor.adapter.ExecuteMethodAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/** ThreadPoolExecutor.execute(Runnable): the task is wrapped at entry. */
public class ThreadPoolExecutorClassVisitor extends ClassVisitor {
	private static final String OWNER = "java/util/concurrent/ThreadPoolExecutor";

	public ThreadPoolExecutorClassVisitor(ClassVisitor cv) {
		super(IASM.API, cv);
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Both name and full descriptor must match, so any other execute overload is left as it
		// is.
		if (name.equals("execute") && desc.equals("(Ljava/lang/Runnable;)V"))
			return new ExecuteMethodAdapter(access, desc, mv, OWNER, false);
		return mv;
	}
}

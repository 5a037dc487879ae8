/*
 * Routes ScheduledThreadPoolExecutor's schedule methods to the submit adapters, which wrap the
 * task in the first argument at entry; every other method passes through unchanged.
 */
package valvadex.agent.instrumentation.executor.visitor;

import valvadex.agent.asm.IASM;
import valvadex.agent.instrumentation.executor.adapter.SubmitCallableMethodAdapter;
import valvadex.agent.instrumentation.executor.adapter.SubmitMethodAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * ScheduledThreadPoolExecutor.schedule, scheduleAtFixedRate and scheduleWithFixedDelay: the task in
 * the first argument is wrapped at entry (its execute and submit end in schedule).
 */
public class ScheduledThreadPoolExecutorClassVisitor extends ClassVisitor {
	private static final String OWNER = "java/util/concurrent/ScheduledThreadPoolExecutor";

	public ScheduledThreadPoolExecutorClassVisitor(ClassVisitor cv) {
		super(IASM.API, cv);
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (!name.startsWith("schedule"))
			return mv;
		// Only the start of the descriptor is checked (a Runnable followed by a long), so the
		// fixed-rate and fixed-delay forms match as well as plain schedule.
		if (desc.startsWith("(Ljava/lang/Runnable;J"))
			return new SubmitMethodAdapter(access, desc, mv, OWNER, false);
		// A Callable followed by a long delay gets the Callable adapter instead.
		if (desc.startsWith("(Ljava/util/concurrent/Callable;J"))
			return new SubmitCallableMethodAdapter(access, desc, mv, OWNER, false);
		return mv;
	}
}

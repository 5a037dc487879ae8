/*
 * Selects the JDK executor classes to instrument and picks an ASM visitor for each. reserved()
 * names the classes to redefine: AbstractExecutorService whenever the master switch is on, and
 * ThreadPoolExecutor, ScheduledThreadPoolExecutor and ForkJoinPool only when their own switches
 * are also on. transform() then wraps each class in its visitor. Class names are JVM internal
 * names with slashes, as ASM reports them.
 */
package valvadex.agent.instrumentation.executor;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.instrumentation.executor.visitor.AbstractExecutorServiceClassVisitor;
import valvadex.agent.instrumentation.executor.visitor.ForkJoinPoolClassVisitor;
import valvadex.agent.instrumentation.executor.visitor.ScheduledThreadPoolExecutorClassVisitor;
import valvadex.agent.instrumentation.executor.visitor.ThreadPoolExecutorClassVisitor;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Wraps the tasks handed to the JDK executors (instrumentation_executor_enabled), so each runs as a
 * child transaction of the submitting one. The classes load before the agent and are redefined at
 * boot; the visitors only add code at method entry, which a redefinition allows.
 */
public class ExecutorInstrumentation extends IASM {
	private static final String AES = "java/util/concurrent/AbstractExecutorService";
	private static final String TPE = "java/util/concurrent/ThreadPoolExecutor";
	private static final String STPE = "java/util/concurrent/ScheduledThreadPoolExecutor";
	private static final String FJP = "java/util/concurrent/ForkJoinPool";

	public void reserved(ReservedSet classSet) {
		if (!ConfInstrumentation.instrumentation_executor_enabled)
			return;
		HashSet<String> set = new HashSet<String>();
		set.add(AES);
		if (ConfInstrumentation.instrumentation_executor_threadpool_enabled)
			set.add(TPE);
		if (ConfInstrumentation.instrumentation_executor_scheduled_enabled)
			set.add(STPE);
		if (ConfInstrumentation.instrumentation_executor_forkjoin_enabled)
			set.add(FJP);
		classSet.addClass(set);
	}

	/**
	 * The switches are checked again here, so a class reserved earlier passes through unchanged if
	 * its switch is now off.
	 */
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfInstrumentation.instrumentation_executor_enabled)
			return cv;
		// AbstractExecutorService needs only the master switch, and its visitor is the only one
		// given the class name.
		if (AES.equals(className))
			return new AbstractExecutorServiceClassVisitor(cv, className);
		if (TPE.equals(className) && ConfInstrumentation.instrumentation_executor_threadpool_enabled)
			return new ThreadPoolExecutorClassVisitor(cv);
		if (STPE.equals(className) && ConfInstrumentation.instrumentation_executor_scheduled_enabled)
			return new ScheduledThreadPoolExecutorClassVisitor(cv);
		if (FJP.equals(className) && ConfInstrumentation.instrumentation_executor_forkjoin_enabled)
			return new ForkJoinPoolClassVisitor(cv);
		return cv;
	}
}

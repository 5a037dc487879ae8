/*
 * Decides, at each intercepted submit, execute or schedule call, whether a task should carry the
 * submitting thread's transaction to the worker thread. wrapRunnable and wrapCallable both ask
 * capture. capture returns null to leave the task as it is, or an ExecutorContext holding the
 * active parent transaction and the task class name, which the new wrapper then owns. Its checks
 * run in this order: the feature switch, a null task, an already wrapped task, propagation turned
 * off through VirtualThreadAdvice, the FutureTask that ThreadPoolExecutor gets from submit, a
 * missing, inactive or fake parent, and finally the exclusion lists.
 */
package valvadex.agent.instrumentation.executor.advice;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.instrumentation.executor.wrapper.ContextPropagatingCallable;
import valvadex.agent.instrumentation.executor.wrapper.ContextPropagatingRunnable;
import valvadex.agent.instrumentation.virtualthread.VirtualThreadAdvice;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.StringUtil;

/**
 * Called by the executor adapters at the entry of submit/execute: replaces the task with a wrapper
 * that carries the submitting transaction, or returns it unchanged.
 */
public class ExecutorAdvice {
	/**
	 * Compared with owner, which the class visitors pass as an internal name in slash form.
	 */
	private static final String TPE = "java/util/concurrent/ThreadPoolExecutor";
	/**
	 * The configuration strings that were last split, compared by reference, so a new string
	 * object from the configuration causes a fresh split on the next call.
	 */
	private static String lastClasses, lastPrefixes;
	/**
	 * Empty until isExcluded first runs, so nothing is excluded before then.
	 */
	private static String[] exClasses = new String[0], exPrefixes = new String[0];

	public static Runnable wrapRunnable(Runnable task, Object executor, String owner) {
		ExecutorContext ec = capture(task, executor, owner);
		return ec == null ? task : new ContextPropagatingRunnable(task, ec);
	}

	public static Callable wrapCallable(Callable task, Object executor, String owner) {
		ExecutorContext ec = capture(task, executor, owner);
		return ec == null ? task : new ContextPropagatingCallable(task, ec);
	}

	private static ExecutorContext capture(Object task, Object executor, String owner) {
		try {
			if (!ConfInstrumentation.instrumentation_executor_enabled || task == null
					|| task instanceof ContextPropagatingRunnable || task instanceof ContextPropagatingCallable
					|| VirtualThreadAdvice.isPropagationDisabled())
				return null;
			// AbstractExecutorService.submit wrapped the task inside this FutureTask before calling execute.
			if (task.getClass() == FutureTask.class && TPE.equals(owner))
				return null;
			TraceContext parent = TraceContextManager.getLocalContext();
			if (!TraceContext.isActivated(parent) || parent.isFake())
				return null;
			String taskName = task.getClass().getName();
			// With no executor object, the owner's internal name is changed to dotted form to
			// match the configured names; for example, java/util/concurrent/ThreadPoolExecutor
			// becomes java.util.concurrent.ThreadPoolExecutor.
			if (isExcluded(executor == null ? owner.replace('/', '.') : executor.getClass().getName(), taskName))
				return null;
			if (ConfInstrumentation.debug_instrumentation_executor_enabled)
				Logger.println("Executor", "wrap " + taskName + " in " + owner + ", txid=" + parent.txid);
			return new ExecutorContext(parent, taskName);
		} catch (Throwable t) {
			Logger.println("Executor", 10, "wrap error: " + t);
			return null;
		}
	}

	static boolean isExcluded(String executorClass, String taskClass) {
		String c = ConfInstrumentation.instrumentation_executor_exclude_classes;
		String p = ConfInstrumentation.instrumentation_executor_exclude_task_prefixes;
		if (c != lastClasses) {
			exClasses = StringUtil.tokenizer(c, ", ");
			lastClasses = c;
		}
		if (p != lastPrefixes) {
			exPrefixes = StringUtil.tokenizer(p, ", ");
			lastPrefixes = p;
		}
		String[] a = exClasses;
		for (int i = 0; i < a.length; i++)
			if (a[i].equals(executorClass))
				return true;
		// Executor classes match only by exact name, while task classes match by prefix.
		a = exPrefixes;
		for (int i = 0; i < a.length; i++)
			if (taskClass.startsWith(a[i]))
				return true;
		return false;
	}
}

/*
 * Tests that bytecode hooks installed through AgentTransformer add the expected tracing to tiny
 * classes generated here with ASM. Each test sets static agent settings, then either adds an ASM
 * to at.asms or calls at.reset(). It then builds and defines a class through load and calls it by
 * reflection. Finally it checks the recorded trace steps, method statistics, live trace contexts,
 * or the instructions written into a rewritten Throwable. The @After method empties the shared
 * transformer list and hook_method_patterns, so hooks added by one test do not rewrite the next
 * test's classes.
 */
package valvadex.agent.asm;

import static org.junit.Assert.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.AgentTransformer;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfMethodStat;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.control.dyna.DynaBCIMethod;
import valvadex.agent.control.dyna.DynaBCIService;
import valvadex.agent.control.profile.DynaProfileControl;
import valvadex.agent.trace.MethodStat;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;
import valvadex.lang.value.MapValue;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.FileUtil;
import valvadex.util.StringLinkedSet;

/** The hooks of uncalled entry points, each run through AgentTransformer on a small generated class. */
public class EntryHooksTest implements Opcodes {
	/**
	 * Process-wide singleton, so whatever a test adds to its asms list stays in force until clear
	 * runs.
	 */
	private final AgentTransformer at = AgentTransformer.getInstance();

	@After
	public void clear() {
		at.asms.clear();
		ConfHook.hook_method_patterns = "";
	}

	/** A class with a no-arg constructor and one public method m(Object)Object whose body the test writes. */
	interface Body {
		/**
		 * Emits only the body instructions; load calls visitMaxs afterwards, and the class writer
		 * computes the real values.
		 */
		void write(MethodVisitor mv);
	}

	/**
	 * Writes the class, runs it through the transformer and instantiates the result. A null from
	 * transform fails the assertion, so every generated class must match some hook. Each call uses
	 * a new child loader, so the same name can be loaded again.
	 */
	private Object load(String name, String method, String desc, Body body) throws Exception {
		// COMPUTE_FRAMES is needed because V1_8 classes must carry stack map frames, and neither
		// the bodies nor the injected hooks write them.
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
		cw.visit(V1_8, ACC_PUBLIC, name, null, "java/lang/Object", null);
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
		// The constructor only chains to Object.<init>; newInstance below needs this public no-arg
		// constructor.
		mv.visitVarInsn(ALOAD, 0);
		mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
		mv.visitInsn(RETURN);
		mv.visitMaxs(0, 0);
		mv = cw.visitMethod(ACC_PUBLIC, method, desc, null, null);
		body.write(mv);
		mv.visitMaxs(0, 0);
		cw.visitEnd();
		byte[] out = at.transform(null, name, null, null, cw.toByteArray());
		assertNotNull(name + " rewritten", out);
		// defineClass is protected, so the class is defined in an instance initializer of an
		// anonymous ClassLoader subclass. It takes the dotted binary name, while ASM uses the
		// slash form.
		ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
			{
				defineClass(name.replace('/', '.'), out, 0, out.length);
			}
		};
		return loader.loadClass(name.replace('/', '.')).newInstance();
	}

	/**
	 * Returns local slot 1, the first argument, unchanged; slot 0 is this.
	 */
	private static final Body ECHO = mv -> {
		mv.visitVarInsn(ALOAD, 1);
		mv.visitInsn(ARETURN);
	};

	/**
	 * Looks up a public method taking exactly one Object. Exceptions thrown by the method arrive
	 * wrapped in InvocationTargetException.
	 */
	private static Object call(Object o, String method, Object arg) throws Exception {
		return o.getClass().getMethod(method, Object.class).invoke(o, arg);
	}

	/**
	 * Starts a transaction before the call so the hooks find a current context, and reads the
	 * profile steps before endTx closes it.
	 */
	private static Step[] steps(Object o, String method, Object arg) throws Exception {
		TraceContext ctx = TxTrace.startTx("EntryHooksTest");
		call(o, method, arg);
		Step[] steps = ctx.profile.getSteps();
		TxTrace.endTx(ctx, null);
		return steps;
	}

	/** Chained with the method hook on the same methods: the protected ranges of the two must nest. */
	@Test
	public void methodStatisticsCountCalls() throws Exception {
		// Both patterns match every method of stat.Job, so the class passes through both ASMs in
		// turn.
		ConfMethodStat.hook_method_stat_patterns = "stat.Job.*";
		ConfHook.hook_method_patterns = "stat.Job.*";
		at.asms.add(new MethodASM());
		at.asms.add(new MethodStatASM());
		Object job = load("stat/Job", "work", "(Ljava/lang/Object;)Ljava/lang/Object;", ECHO);
		call(job, "work", 1);
		call(job, "work", 2);
		MapValue e = MethodStat.getEntry(0, 100, "stat.Job");
		assertEquals("stat.Job", e.internList("name").getString(0));
		// The count is "2" because work was called twice after the load.
		assertEquals("2", e.internList("count").getString(0));
	}

	@Test
	public void dynamicMethodAndServiceHooks() throws Exception {
		// The hooked class is given in slash form, as the transformer receives class names.
		DynaBCIMethod.hookedSet = new StringLinkedSet().putAll(new String[] { "dyna/Job" });
		DynaBCIMethod.isPublic = true;
		at.asms.add(new DynaMethodASM());
		Step[] steps = steps(load("dyna/Job", "work", "(Ljava/lang/Object;)Ljava/lang/Object;", ECHO), "work", 1);
		// The hooked work call is the first step of the fresh transaction.
		assertTrue(steps[0] instanceof MethodStepX);

		// No transaction is started by the test here; the ServiceASM-rewritten method has to open
		// one itself.
		DynaBCIService.hookedSet = new StringLinkedSet().putAll(new String[] { "svc/Job" });
		DynaBCIService.options = new StringLinkedSet().putAll(new String[] { "ctx" });
		at.asms.add(new ServiceASM());
		// The body returns the local trace context seen while the method runs, which exposes the
		// context the hook opened.
		Object svc = load("svc/Job", "ctx", "(Ljava/lang/Object;)Ljava/lang/Object;", mv -> {
			mv.visitMethodInsn(INVOKESTATIC, "valvadex/agent/trace/TraceContextManager", "getLocalContext",
					"()Lvalvadex/agent/trace/TraceContext;", false);
			mv.visitInsn(ARETURN);
		});
		TraceContext inside = (TraceContext) call(svc, "ctx", null);
		// The service name is the dotted class name plus the method name.
		assertEquals("svc.Job.ctx", inside.service_name);
		// After ctx returns, no local context is left, so the hook also ended the transaction it
		// started.
		assertNull("ended on return", TraceContextManager.getLocalContext());
	}

	/** Command 110's method profile needs no hook_method_patterns beside it. */
	@Test
	public void dynamicMethodProfileWithoutHookPatterns() throws Exception {
		// clear has left hook_method_patterns empty, so only this profile registration can make
		// MethodASM hook work.
		DynaProfileControl.updateMethod("prof.Job", "work");
		at.asms.add(new MethodASM());
		Step[] steps = steps(load("prof/Job", "work", "(Ljava/lang/Object;)Ljava/lang/Object;", ECHO), "work", 1);
		assertTrue(steps[0] instanceof MethodStepX);
	}

	@Test
	public void argumentCaptureAndJspSteps() throws Exception {
		DynaProfileControl.updateArg("cap.Job", "work");
		at.asms.add(new CaptureASM());
		// The string argument is captured as a MessageStep, and the assertion looks for its text
		// in the step's desc.
		Step[] steps = steps(load("cap/Job", "work", "(Ljava/lang/Object;)Ljava/lang/Object;", ECHO), "work", "arg-1");
		assertTrue(((MessageStep) steps[0]).desc.contains("arg-1"));

		at.asms.add(new JspServletASM());
		// Generated under the Jasper JspServlet name so JspServletASM matches it; the body only
		// returns.
		Object jsp = load("org/apache/jasper/servlet/JspServlet", "serviceJspFile",
				"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Z)V", mv -> mv.visitInsn(RETURN));
		TraceContext ctx = TxTrace.startTx("EntryHooksTest");
		jsp.getClass().getMethod("serviceJspFile", Object.class, Object.class, String.class, boolean.class).invoke(jsp, null,
				null, "/index.jsp", false);
		Step[] s = ctx.profile.getSteps();
		TxTrace.endTx(ctx, null);
		// The third argument, the JSP path, becomes the desc of the first step.
		assertEquals("/index.jsp", ((MessageStep) s[0]).desc);
	}

	@Test
	public void asyncPointRunsTheTaskAsAChildTransaction() throws Exception {
		ConfHook.hook_async_patterns = "async.Job.*";
		ConfHook.hook_async_runnable_point = "CompletableFuture.runAsync";
		// No ASM is added by hand here; the transformer is reset after the async settings change,
		// and load still requires the class to be rewritten.
		at.reset();
		Object job = load("async/Job", "run", "(Ljava/lang/Object;)Ljava/lang/Object;", mv -> {
			mv.visitVarInsn(ALOAD, 1);
			mv.visitTypeInsn(CHECKCAST, "java/lang/Runnable");
			mv.visitMethodInsn(INVOKESTATIC, "java/util/concurrent/CompletableFuture", "runAsync",
					"(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture;", false);
			mv.visitInsn(ARETURN);
		});
		AtomicReference<TraceContext> child = new AtomicReference<TraceContext>();
		TraceContext ctx = TxTrace.startTx("EntryHooksTest");
		((CompletableFuture<?>) call(job, "run", (Runnable) () -> child.set(TraceContextManager.getLocalContext()))).get();
		TxTrace.endTx(ctx, null);
		assertNotNull("the task ran inside a transaction", child.get());
		// The task saw a context other than the caller's, so it ran as its own transaction.
		assertNotSame(ctx, child.get());

		// a point called through its interface type
		ConfHook.hook_async_patterns = "async.Pool.*";
		// The point is named by the Executor interface, while the call below goes to a
		// ForkJoinPool receiver through INVOKEINTERFACE.
		ConfHook.hook_async_runnable_point = "Executor.execute";
		at.reset();
		Object pool = load("async/Pool", "run", "(Ljava/lang/Object;)Ljava/lang/Object;", mv -> {
			mv.visitMethodInsn(INVOKESTATIC, "java/util/concurrent/ForkJoinPool", "commonPool",
					"()Ljava/util/concurrent/ForkJoinPool;", false);
			mv.visitVarInsn(ALOAD, 1);
			mv.visitTypeInsn(CHECKCAST, "java/lang/Runnable");
			mv.visitMethodInsn(INVOKEINTERFACE, "java/util/concurrent/Executor", "execute", "(Ljava/lang/Runnable;)V", true);
			mv.visitInsn(ACONST_NULL);
			mv.visitInsn(ARETURN);
		});
		CompletableFuture<TraceContext> task = new CompletableFuture<TraceContext>();
		ctx = TxTrace.startTx("EntryHooksTest");
		// run returns null rather than a future, so the task's own future is the only way to wait
		// for it; it may finish after endTx.
		call(pool, "run", (Runnable) () -> task.complete(TraceContextManager.getLocalContext()));
		TxTrace.endTx(ctx, null);
		// Waits at most 5 seconds so a task that never runs fails the test instead of hanging it.
		assertNotNull("the task ran inside a transaction", task.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void throwableConstructorsCallCreateException() throws Exception {
		// The flag is on only while Throwable is transformed, and turned off right after so no
		// later transform sees it.
		ConfTrace.trace_create_exception_enabled = true;
		at.asms.add(new CreateExceptionASM());
		// The resource name is relative to Throwable's package, java/lang, so this reads the
		// platform's Throwable class bytes.
		byte[] out = at.transform(null, "java/lang/Throwable", null, null,
				FileUtil.readAll(Throwable.class.getResourceAsStream("Throwable.class")));
		ConfTrace.trace_create_exception_enabled = false;
		final int[] calls = new int[2];
		// Returning null for non-constructors skips their bodies, so calls[1] counts
		// create_exception calls made inside constructors only.
		new ClassReader(out).accept(new ClassVisitor(IASM.API) {
			public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
				if (!"<init>".equals(name))
					return null;
				calls[0]++;
				return new MethodVisitor(IASM.API) {
					public void visitMethodInsn(int op, String owner, String m, String d, boolean itf) {
						if ("create_exception".equals(m))
							calls[1]++;
					}
				};
			}
		}, 0);
		// Guards against a rewrite that drops constructors, since Throwable declares several.
		assertTrue(calls[0] >= 4);
		// The two totals match, so no constructor was left without a call.
		assertEquals("each constructor reports the new object", calls[0], calls[1]);
	}
}

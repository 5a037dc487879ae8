package valvadex.agent;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.asm.CaptureASM;
import valvadex.agent.asm.ContextLookupASM;
import valvadex.agent.asm.CreateExceptionASM;
import valvadex.agent.asm.DynaMethodASM;
import valvadex.agent.asm.HttpcASM;
import valvadex.agent.asm.HttpServiceASM;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.JDBCConnectionNativeASM;
import valvadex.agent.asm.JDBCConnectionOpenASM;
import valvadex.agent.asm.JDBCDriverManagerOpenASM;
import valvadex.agent.asm.JDBCOracleWrapperASM;
import valvadex.agent.asm.JDBCPreparedStatementASM;
import valvadex.agent.asm.JDBCResultSetASM;
import valvadex.agent.asm.JDBCStatementASM;
import valvadex.agent.asm.MethodASM;
import valvadex.agent.asm.MethodComponentASM;
import valvadex.agent.asm.MethodErrorASM;
import valvadex.agent.asm.JspServletASM;
import valvadex.agent.asm.MethodLogASM;
import valvadex.agent.asm.MethodStatASM;
import valvadex.agent.asm.ServiceASM;
import valvadex.agent.asm.SpringExceptionHandlerASM;
import valvadex.agent.asm.ThreadStartASM;
import valvadex.agent.asm.TraceHelperASM;
import valvadex.agent.asm.TraceNameASM;
import valvadex.agent.asm.ValveASM;
import valvadex.agent.asm.etc.AsyncWrapSubTxASM;
import valvadex.agent.asm.logsink.LogBackASM;
import valvadex.agent.asm.logsink.LogCustomASM;
import valvadex.agent.asm.logsink.LogSinkLog4jASM;
import valvadex.agent.asm.logsink.LoggerUtilASM;
import valvadex.agent.asm.logsink.TomcatLogASM;
import valvadex.agent.asm.reactor.MethodReactorASM;
import valvadex.agent.asm.weaving.WeaveUtil;
import valvadex.agent.asm.weaving.WeavingASM;
import valvadex.agent.instrumentation.executor.ExecutorInstrumentation;
import valvadex.agent.instrumentation.httpbody.jakarta.HttpBodyJakartaInstrumentation;
import valvadex.agent.instrumentation.httpbody.javax.HttpBodyJavaxInstrumentation;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.instrumentation.rmi.RmiInstrumentation;
import valvadex.agent.instrumentation.virtualthread.VirtualThreadInstrumentation;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.util.BytesClassLoader;
import valvadex.util.StringLinkedSet;

/**
 * Passes every loaded class through the chain of registered IASMs. The last registered IASM wraps
 * the others, so it sees the class events first.
 */
public class AgentTransformer implements ClassFileTransformer {
	/** The loader of the class being transformed; ValvaDexClassWriter reads class files through it. */
	public static ThreadLocal<ClassLoader> hookingCtx = new ThreadLocal<ClassLoader>();
	/** The internal name of the class being transformed, for log lines. */
	public static ThreadLocal<String> hookingClass = new ThreadLocal<String>();

	/**
	 * Created eagerly; reset fills the chain, and until then asms is empty and transform returns
	 * null for every class.
	 */
	private static AgentTransformer instance = new AgentTransformer();

	public static AgentTransformer getInstance() {
		return instance;
	}

	/**
	 * Replaced whole by reset, never changed in place, so a list that transform is walking is
	 * never altered under it.
	 */
	public List<IASM> asms = new ArrayList<IASM>();

	/** The task types CompletableFutureTrace.trace wraps, one AsyncWrapSubTxASM each. */
	private static final String[] ASYNC_TYPES = { "Ljava/lang/Runnable;", "Ljava/util/function/Supplier;",
			"Ljava/util/function/Consumer;", "Ljava/util/concurrent/Callable;", "Ljava/util/concurrent/Future;",
			"Ljava/util/function/Function;" };

	/**
	 * Builds the chain anew, so the IASMs read the configuration as it is now; run at boot and after
	 * every configuration load. JDBCPreparedStatementASM comes before JDBCOracleWrapperASM, which reads
	 * the noField set the former fills.
	 */
	public synchronized void reset() {
		List<IASM> list = new ArrayList<IASM>();
		list.add(new WeavingASM());
		list.add(new HttpServiceASM());
		list.add(new ValveASM());
		list.add(new ServiceASM());
		list.add(new JDBCDriverManagerOpenASM());
		list.add(new JDBCConnectionOpenASM());
		list.add(new JDBCPreparedStatementASM());
		list.add(new JDBCOracleWrapperASM());
		list.add(new JDBCStatementASM());
		list.add(new JDBCResultSetASM());
		list.add(new JDBCConnectionNativeASM());
		list.add(new HttpcASM());
		list.add(new MethodASM());
		list.add(new MethodErrorASM());
		list.add(new MethodComponentASM());
		list.add(new DynaMethodASM());
		list.add(new MethodStatASM());
		list.add(new MethodLogASM());
		list.add(new TraceHelperASM());
		list.add(new TraceNameASM());
		list.add(new SpringExceptionHandlerASM());
		list.add(new CaptureASM());
		list.add(new ContextLookupASM());
		list.add(new CreateExceptionASM());
		list.add(new JspServletASM());
		list.add(new ThreadStartASM());
		// Read again on every reset, so a changed hook_async_runnable_point takes effect on the
		// next configuration load.
		StringLinkedSet point = Configure.getInstance().toStringSet(ConfHook.hook_async_runnable_point, ",");
		// Six wrappers, one per task type, all sharing the same patterns and point set.
		for (String type : ASYNC_TYPES)
			list.add(new AsyncWrapSubTxASM(type, ConfHook.hook_async_patterns, point));
		list.add(new ExecutorInstrumentation());
		list.add(new VirtualThreadInstrumentation());
		list.add(new MethodReactorASM());
		list.add(new LogBackASM());
		list.add(new LogSinkLog4jASM());
		list.add(new TomcatLogASM());
		list.add(new LoggerUtilASM());
		list.add(new LogCustomASM());
		list.add(new HttpBodyJavaxInstrumentation());
		list.add(new HttpBodyJakartaInstrumentation());
		list.add(new RmiInstrumentation());
		// Published only once the list is full, so transform never picks up a half-built chain.
		asms = list;
	}

	/** Frames are computed for class files above Java 6, only max stack and locals below. */
	public static ClassWriter getClassWriter(ClassDesc classDesc) {
		return WeaveUtil.getClassWriter(classDesc.version);
	}

	/**
	 * Returning null keeps the class bytes as they are. This is also called for redefinitions;
	 * then classBeingRedefined is set and a hook may not add fields (see ClassDesc.mayUseField).
	 */
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain domain,
			byte[] classfileBuffer) {
		// The agent's own classes and those of its inner-jar loaders are never rewritten.
		if (className == null || className.startsWith("valvadex/") || loader instanceof BytesClassLoader)
			return null;
		try {
			// Set before any visitor or the writer runs, because the writer may need to resolve
			// other classes through this loader.
			hookingCtx.set(loader);
			hookingClass.set(className);
			ClassReader cr = new ClassReader(classfileBuffer);
			ClassDesc classDesc = new ClassDesc();
			// minor << 16 | major, as ClassNode.version
			classDesc.version = cr.readUnsignedShort(4) << 16 | cr.readUnsignedShort(6);
			classDesc.superName = cr.getSuperName();
			classDesc.interfaces = cr.getInterfaces();
			classDesc.redefined = classBeingRedefined;

			ClassWriter cw = getClassWriter(classDesc);
			ClassVisitor cv = cw;
			// Read once, so a reset on another thread does not swap the list halfway through this
			// class.
			List<IASM> asms = this.asms;
			// Each IASM either wraps the visitor built so far or hands it back unchanged when the
			// class is not its concern.
			for (int i = 0; i < asms.size(); i++)
				cv = asms.get(i).transform(cv, className, classDesc);
			// No IASM wrapped the writer, so null skips the full parse and rewrite.
			if (cv == cw)
				return null;
			// LocalVariablesSorter, which most method visitors extend, needs expanded frames.
			cr.accept(cv, ClassReader.EXPAND_FRAMES);
			return cw.toByteArray();
		} catch (Throwable t) {
			Logger.println("BCI", 10, "transform fail: " + className, t);
			return null;
		} finally {
			// Cleared in every case so a later transform on this thread never sees the loader or
			// name of an earlier class.
			hookingCtx.set(null);
			hookingClass.set(null);
		}
	}
}

/*
 * The JDK's AbstractExecutorService class bytes are transformed with the agent's hooks while
 * executor instrumentation is on. The result and the Pool subclass are then renamed into package
 * sample and defined in a child loader, so the rewritten copy runs without touching the JDK's
 * class. A task submitted outside a transaction sees no context. A task submitted inside one runs
 * on the pool thread under a child TraceContext that points back to the parent and is closed when
 * the task ends. clear() empties the ASM list and switches the flag off.
 */
package valvadex.agent.instrumentation.executor.visitor;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.AgentTransformer;
import valvadex.agent.Configure;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.commons.ClassRemapper;
import valvadex.org.objectweb.asm.commons.SimpleRemapper;
import valvadex.util.FileUtil;

public class AbstractExecutorServiceClassVisitorTest {
	/**
	 * The transformer is a singleton, so its ASM list is emptied after the test.
	 */
	private final AgentTransformer at = AgentTransformer.getInstance();

	/** Copied as sample/Pool over sample/AES; runs each task on a new thread. */
	public static class Pool extends AbstractExecutorService {
		public Future<?> submit(Runnable task) {
			return super.submit(task);
		}

		/**
		 * Every task runs on a new thread, so a context seen inside it cannot be the caller's
		 * thread-local one.
		 */
		public void execute(Runnable r) {
			new Thread(r).start();
		}

		public void shutdown() {
		}

		public List<Runnable> shutdownNow() {
			return null;
		}

		public boolean isShutdown() {
			return false;
		}

		public boolean isTerminated() {
			return false;
		}

		public boolean awaitTermination(long t, TimeUnit u) {
			return true;
		}
	}

	/**
	 * The parent is Pool's loader, so every other class the copies refer to is resolved there.
	 */
	static class Loader extends ClassLoader {
		Loader() {
			super(Pool.class.getClassLoader());
		}

		Class<?> define(String name, byte[] b) {
			return defineClass(name, b, 0, b.length);
		}
	}

	@After
	public void clear() {
		at.asms.clear();
		ConfInstrumentation.instrumentation_executor_enabled = false;
	}

	/** The class file with AbstractExecutorService and Pool renamed into package sample. */
	private static byte[] renamed(byte[] b) {
		// Both names are mapped, so the Pool copy extends sample/AES and not the JDK class.
		Map<String, String> m = new HashMap<String, String>();
		m.put("java/util/concurrent/AbstractExecutorService", "sample/AES");
		m.put("valvadex/agent/instrumentation/executor/visitor/AbstractExecutorServiceClassVisitorTest$Pool", "sample/Pool");
		// With flags 0 the writer computes no frames and keeps the ones read from the input, which
		// still fit because renaming leaves the code as it is.
		ClassWriter cw = new ClassWriter(0);
		new ClassReader(b).accept(new ClassRemapper(cw, new SimpleRemapper(m)), 0);
		return cw.toByteArray();
	}

	private static byte[] read(Class<?> c) throws Exception {
		// The class file is read as a system resource and the stream is closed in finally.
		InputStream in = ClassLoader.getSystemResourceAsStream(c.getName().replace('.', '/') + ".class");
		try {
			return FileUtil.readAll(in);
		} finally {
			in.close();
		}
	}

	/** The JDK's AbstractExecutorService, rewritten by the registered hooks, under another name. */
	@Test
	public void submittedTaskRunsAsChildTransaction() throws Exception {
		Configure.getInstance(); // loads the config first, which would reset the flag
		ConfInstrumentation.instrumentation_executor_enabled = true;
		at.reset();
		// A non-null result shows that the registered hooks changed the class.
		byte[] aes = at.transform(null, "java/util/concurrent/AbstractExecutorService", null, null,
				read(AbstractExecutorService.class));
		assertNotNull(aes);
		Loader loader = new Loader();
		// AES is defined before Pool, because defining Pool loads its superclass, which this
		// loader only knows once AES is defined here.
		loader.define("sample.AES", renamed(aes));
		ExecutorService pool = (ExecutorService) loader.define("sample.Pool", renamed(read(Pool.class))).newInstance();

		final Object[] seen = new Object[2];
		Runnable probe = new Runnable() {
			public void run() {
				seen[0] = TraceContextManager.getLocalContext();
				seen[1] = Thread.currentThread();
			}
		};
		// outside a transaction the task is not wrapped
		pool.submit(probe).get();
		assertNull(seen[0]);

		TraceContext parent = TxTrace.startTx("ExecutorTest");
		// get blocks until the task has run, so seen is filled before the parent transaction ends.
		pool.submit(probe).get();
		TxTrace.endTx(parent, null);
		TraceContext child = (TraceContext) seen[0];
		assertNotNull(child);
		assertNotSame(parent, child);
		// The child records the parent's txid as mcaller_txid and its own thread's id as threadId.
		assertEquals(parent.txid, child.mcaller_txid);
		assertEquals(((Thread) seen[1]).getId(), child.threadId);
		assertNotSame(Thread.currentThread(), seen[1]);
		// closed shows that the child context was ended once the task finished.
		assertTrue("child ended after the task", child.closed);
	}
}

/*
 * CountCollector is built through its private constructor, and initTask and process are called by
 * reflection. One pass then fills a CounterPack1, which is compared with the JVM's own figures.
 * The second test installs the out-of-memory alert's uncaught-exception handler and checks that an
 * uncaught exception is still printed to System.err in the JVM's usual form. The flag and the
 * handler are then switched back.
 */
package valvadex.agent.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.Test;

import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.SystemUtil;

public class CountCollectorTest {
	@Test
	public void defaultTaskListFillsPackWithJvmValues() throws Exception {
		// the collector's own task list and pass, without its thread and wall-clock loop
		Constructor<CountCollector> c = CountCollector.class.getDeclaredConstructor();
		c.setAccessible(true);
		CountCollector cc = c.newInstance();
		Method init = CountCollector.class.getDeclaredMethod("initTask");
		Method process = CountCollector.class.getDeclaredMethod("process", CounterPack1.class);
		init.setAccessible(true);
		process.setAccessible(true);
		init.invoke(cc);
		// The default task list holds 15 tasks.
		assertEquals(15, cc.tasks.size());

		// A collection is forced so that gc_count is at least 1 when the tasks read it.
		System.gc();
		CounterPack1 p = new CounterPack1();
		process.invoke(cc, p);
		assertTrue(p.heap_use > 0 && p.heap_use <= p.heap_tot && p.heap_tot <= p.heap_max);
		assertTrue("gc since the tasks started", p.extra.getLong("gc_count") >= 1);
		// A difference of 5 is allowed because threads can start or stop between the two reads;
		// proc_fd below uses the same margin.
		assertEquals(ManagementFactory.getThreadMXBean().getThreadCount(), p.extra.getInt("thread_count"), 5);
		assertTrue(p.extra.getInt("thread_peak") >= p.extra.getInt("thread_count"));
		assertEquals(Runtime.getRuntime().availableProcessors(), p.cpu_cores);
		assertTrue("mem in percent", p.mem > 0 && p.mem <= 100);
		assertEquals(3, p.active_tx_slice.length);
		if (SystemUtil.IS_LINUX)
			assertEquals(new File("/proc/self/fd").list().length, p.extra.getInt("proc_fd"), 5);
	}

	/** With no handler before it, the OOM alert's handler still prints an uncaught exception as the JVM does. */
	@Test
	public void oomAlertLeavesUncaughtExceptionsPrinted() throws Exception {
		Method attach = AgentInfo.class.getDeclaredMethod("attachOOMAlert");
		attach.setAccessible(true);
		ConfSysMon.event_oom_enabled = true;
		// A null receiver is used because attachOOMAlert is static.
		attach.invoke(null);
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An autoflushing stream captures stderr; the real one is put back in finally before the
		// output is checked.
		System.setErr(new PrintStream(out, true));
		try {
			Thread t = new Thread(new Runnable() {
				public void run() {
					throw new IllegalStateException("uncaught");
				}
			}, "dies");
			t.start();
			// The uncaught handler runs on the dying thread before it ends, so after join its
			// output is already captured.
			t.join();
		} finally {
			System.setErr(err);
			ConfSysMon.event_oom_enabled = false;
			// The alert is attached again with the flag off, so the state left for other tests
			// follows event_oom_enabled=false.
			attach.invoke(null);
		}
		assertTrue(out.toString(), out.toString().startsWith("Exception in thread \"dies\" java.lang.IllegalStateException: uncaught"));
	}
}

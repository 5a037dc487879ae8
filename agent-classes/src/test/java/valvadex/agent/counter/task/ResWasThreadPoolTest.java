/*
 * ResWasThreadPool adds up busy, current and maximum thread counts across ThreadPool MBeans on the
 * platform server and writes the sums into the pack's extra values. A bean without these
 * attributes adds nothing. The first pass runs before any bean is registered and leaves extra
 * null. The second pass uses a new task built after two connector beans and one SocketProperties
 * bean are registered.
 */
package valvadex.agent.counter.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.management.ManagementFactory;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

import valvadex.lang.pack.CounterPack1;

public class ResWasThreadPoolTest {
	/** A bean with the given attributes, named as Tomcat names them (lower case first). */
	static DynamicMBean bean(final Object... kv) {
		return new DynamicMBean() {
			public Object getAttribute(String a) throws AttributeNotFoundException {
				for (int i = 0; i < kv.length; i += 2)
					if (kv[i].equals(a))
						return kv[i + 1];
				throw new AttributeNotFoundException(a);
			}
			public void setAttribute(Attribute a) {}
			public AttributeList getAttributes(String[] a) { return new AttributeList(); }
			public AttributeList setAttributes(AttributeList a) { return a; }
			public Object invoke(String a, Object[] p, String[] s) { return null; }
			public MBeanInfo getMBeanInfo() { return new MBeanInfo("x", "", null, null, null, null); }
		};
	}

	@Test
	public void threadPoolSumsConnectorsAndSkipsBeansWithoutThreadFigures() throws Exception {
		ResWasThreadPool task = new ResWasThreadPool();
		CounterPack1 p = new CounterPack1();
		task.process(p);
		assertNull("no connector yet", p.extra);

		MBeanServer s = ManagementFactory.getPlatformMBeanServer();
		// For i = 1 and 2: busy 1+2 = 3, current 10+20 = 30, max 100+100 = 200.
		for (int i = 1; i <= 2; i++)
			s.registerMBean(bean("currentThreadsBusy", i, "currentThreadCount", 10 * i, "maxThreads", 100),
					new ObjectName("Test:type=ThreadPool,name=\"http-" + i + "\""));
		// This bean only has rxBufSize, so reading any thread figure from it throws, and the sums
		// stay 3, 30 and 200.
		s.registerMBean(bean("rxBufSize", 1), new ObjectName("Test:type=ThreadPool,name=\"http-1\",subType=SocketProperties"));
		// A new task is built after the beans are registered, and this one is used for the second
		// pass.
		task = new ResWasThreadPool();
		task.process(p);
		assertEquals(3, p.extra.getInt("tp_busy"));
		assertEquals(30, p.extra.getInt("tp_current"));
		assertEquals(200, p.extra.getInt("tp_max"));
	}
}

/*
 * A bean under com.zaxxer.hikari with type "Pool (orders-db)" is read by
 * HikariPoolCollector.process. Its active and idle counts are stored in db_num_active and
 * db_num_idle, keyed by the hash of the name in the parentheses.
 */
package valvadex.agent.counter.task.hikari;

import static org.junit.Assert.assertEquals;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.junit.Test;

import valvadex.lang.pack.CounterPack1;
import valvadex.util.HashUtil;

public class HikariPoolCollectorTest {
	/**
	 * Because the interface name ends in MXBean, JMX treats an implementation of it as an MXBean
	 * with attributes ActiveConnections and IdleConnections.
	 */
	public interface HikariPoolMXBean {
		int getActiveConnections();
		int getIdleConnections();
	}

	@Test
	public void readsPoolMXBeansKeyedByPoolName() throws Exception {
		ManagementFactory.getPlatformMBeanServer().registerMBean(new HikariPoolMXBean() {
			public int getActiveConnections() { return 3; }
			public int getIdleConnections() { return 7; }
		}, new ObjectName("com.zaxxer.hikari:type=Pool (orders-db)"));
		CounterPack1 p = new CounterPack1();
		HikariPoolCollector.process(p);
		assertEquals(3, p.db_num_active.get(HashUtil.hash("orders-db")));
		assertEquals(7, p.db_num_idle.get(HashUtil.hash("orders-db")));
	}
}

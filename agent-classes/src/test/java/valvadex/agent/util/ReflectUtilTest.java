package valvadex.agent.util;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;

import org.junit.Test;

public class ReflectUtilTest {
	@Test
	public void callsThroughPublicInterfaceElseMinusOne() {
		Object os = ManagementFactory.getOperatingSystemMXBean();
		// the bean's class is JDK-internal; the method is reached through com.sun.management
		assertTrue(ReflectUtil.getLong(os, "getTotalPhysicalMemorySize") > 0);
		// Both a missing method and one that does not return a long, like getName, yield -1.
		assertEquals(-1, ReflectUtil.getLong(os, "noSuchMethod"));
		assertEquals(-1, ReflectUtil.getLong(os, "getName"));
	}
}

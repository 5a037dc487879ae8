/*
 * AwsEcsClientThread.stats parses a Docker stats JSON and sets CPU percentages from the change
 * between cpu_stats and precpu_stats, and memory as usage over limit.
 */
package valvadex.agent.counter.task.res.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AwsEcsClientThreadTest {
	@Test
	public void cpuAndMemoryFromDockerStats() {
		AwsEcsClientThread ecs = new AwsEcsClientThread();
		ecs.stats("{\"cpu_stats\":{\"cpu_usage\":{\"total_usage\":1200,\"usage_in_kernelmode\":300,\"usage_in_usermode\":900},"
				+ "\"system_cpu_usage\":11000,\"online_cpus\":2},"
				+ "\"precpu_stats\":{\"cpu_usage\":{\"total_usage\":1000,\"usage_in_kernelmode\":250,\"usage_in_usermode\":750},"
				+ "\"system_cpu_usage\":10000},"
				+ "\"memory_stats\":{\"usage\":268435456,\"limit\":1073741824}}");
		// 200 of 1000 system ticks on 2 CPUs
		assertEquals(40f, ecs.cpu, 0.01f);
		// Kernel 50 of 1000 system ticks on 2 CPUs is 10; user 150 of 1000 is 30.
		assertEquals(10f, ecs.cpu_sys, 0.01f);
		assertEquals(30f, ecs.cpu_user, 0.01f);
		// 268435456 / 1073741824 = 0.25, so 25 percent.
		assertEquals(25f, ecs.mem_pct, 0.01f);
	}
}

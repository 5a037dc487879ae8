/*
 * Runs one daemon thread, started by the first getInstance call, that polls the ECS container
 * metadata endpoint named by an environment variable. Each pass fetches the CPU and memory limits
 * until millicore is nonzero, then reads /stats. Both results go into public fields that callers
 * read. A failed pass is logged at most once a minute, and the loop sleeps aws_ecs_stat_interval
 * before the next try.
 */
package valvadex.agent.counter.task.res.util;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.util.HttpClientUtil;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.org.json.JSONObject;
import valvadex.util.ThreadUtil;

/**
 * Polls the ECS task metadata endpoint: container CPU and memory in percent from /stats, and the
 * CPU limit in ECS CPU units (1024 per vCPU) as millicore.
 */
public class AwsEcsClientThread extends Thread {
	private static AwsEcsClientThread instance;

	public static final synchronized AwsEcsClientThread getInstance() {
		if (instance == null) {
			instance = new AwsEcsClientThread();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	public float cpu, cpu_sys, cpu_user, mem_pct, millicore;
	private long memLimitBytes;

	public void run() {
		while (true) {
			try {
				String uri = System.getenv(ConfSysMon.aws_ecs_metadata_uri_recent_enabled ? "ECS_CONTAINER_METADATA_URI_V4"
						: "ECS_CONTAINER_METADATA_URI");
				if (uri != null) {
					// A limits document without Limits, or with a CPU of 0, leaves millicore at 0,
					// so the limits are fetched again on the next pass.
					if (millicore == 0)
						limits(uri);
					stats(HttpClientUtil.read(uri + "/stats", 3000));
				}
			} catch (Throwable t) {
				Logger.println("ECS", 60000, t.toString());
			}
			// The sleep also follows a failed pass and a missing environment variable. Without the
			// variable the thread only waits and rechecks.
			ThreadUtil.sleep(ConfSysMon.aws_ecs_stat_interval);
		}
	}

	/** Task document Limits.CPU is in vCPUs, the container document's in CPU units. */
	private void limits(String uri) {
		boolean task = ConfSysMon.aws_ecs_limits_uri_postfix_enabled;
		String text = HttpClientUtil.read(task ? uri + ConfSysMon.aws_ecs_limits_uri_postfix : uri, 3000);
		if (ConfSysMon.debug_aws_ecs_enabled)
			Logger.println("ECS", "limits " + text);
		JSONObject lim = text == null ? null : new JSONObject(text).optJSONObject("Limits");
		if (lim == null)
			return;
		double c = lim.optDouble("CPU", 0);
		// Example: a task document with CPU 0.5 gives 512, and a container document with 512 stays
		// 512.
		millicore = (float) (task ? c * 1024 : c);
		// Memory is given in MiB, so 512 becomes 536870912 bytes.
		memLimitBytes = lim.optLong("Memory", 0) * 1024 * 1024;
	}

	void stats(String text) {
		if (ConfSysMon.debug_aws_ecs_enabled)
			Logger.println("ECS", "stats " + text);
		if (text == null)
			return;
		JSONObject s = new JSONObject(text);
		JSONObject now = s.optJSONObject("cpu_stats"), pre = s.optJSONObject("precpu_stats");
		if (now != null && pre != null) {
			double sys = now.optDouble("system_cpu_usage", 0) - pre.optDouble("system_cpu_usage", 0);
			int ncpu = now.optInt("online_cpus", 1);
			// The system delta is 0 when precpu_stats is still empty on the first sample; the
			// guard skips the division and keeps the previous values.
			if (sys > 0) {
				JSONObject u = now.getJSONObject("cpu_usage"), p = pre.getJSONObject("cpu_usage");
				// Example: total delta 2e8 over system delta 4e9 on 2 CPUs gives 0.05 × 2 × 100 =
				// 10 percent.
				cpu = (float) (delta(u, p, "total_usage") / sys * ncpu * 100);
				cpu_sys = (float) (delta(u, p, "usage_in_kernelmode") / sys * ncpu * 100);
				cpu_user = (float) (delta(u, p, "usage_in_usermode") / sys * ncpu * 100);
			}
		}
		JSONObject m = s.optJSONObject("memory_stats");
		if (m != null) {
			// The limit from the metadata Limits takes precedence over memory_stats.limit.
			// Example: 256 MiB used of 1024 MiB gives 25.
			long limit = memLimitBytes > 0 ? memLimitBytes : m.optLong("limit", 0);
			if (limit > 0)
				mem_pct = m.optLong("usage", 0) * 100f / limit;
		}
	}

	private static double delta(JSONObject now, JSONObject pre, String key) {
		return now.optDouble(key, 0) - pre.optDouble(key, 0);
	}
}

/*
 * Collects host and process metrics through an OSHI proxy into a counter pack, then runs optional
 * side work. That side work is a CPU-triggered thread dump, a separate network pack sent with the
 * counter pack's time, and plugin loading. doProcess fills CPU, process CPU, disk, memory, swap
 * and process RSS, and raises CPU and disk alerts. CPU alert timing is tracked per instance in
 * last_over_start. Process CPU read from /proc keeps its previous sample in static fields.
 */
package valvadex.agent.counter.task.res;

import java.io.File;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.ThreadDump;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.open.OpenMxEng;
import valvadex.agent.proxy.IOshi;
import valvadex.agent.proxy.OshiFactory;
import valvadex.agent.trace.Alert;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;
import valvadex.oshi.Cpu;
import valvadex.util.DeferedRun;
import valvadex.util.FileUtil;
import valvadex.util.StringUtil;

public class SystemOshiTask implements ICounterTask {
	private IOshi oshi;

	public SystemOshiTask() {
		oshi = OshiFactory.create();
	}

	/**
	 * Disk usage is computed through DeferedRun, starting at 0 and refreshed on the configured
	 * interval rather than on every call.
	 */
	private DeferedRun<Float> disk = new DeferedRun<Float>(new DeferedRun.Exec<Float>() {
		public Float call() {
			return oshi.disk(ConfSysMon.oshi_disk_path);
		}
	}, ConfSysMon.oshi_disk_interval, 0f);

	public void process(CounterPack1 pack) {
		try {
			doProcess(pack);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The thread dump check still runs after a doProcess failure, using whatever cpu the pack
		// holds.
		Configure conf = Configure.getInstance();
		if (conf.thread_dump_enabled && conf.thread_dump_cpu > 0) {
			if (pack.cpu > conf.thread_dump_cpu) {
				ThreadDump.trigger();
			}
		}

		if (ConfSysMon.oshi_network_enabled) {
			try {
				TagCountPack netPack = oshi.network();
				if (netPack != null) {
					netPack.time = pack.time;
					DataPackSender.send(netPack);
				}
			} catch (Throwable t) {
				// err is static, so the network and plugin failures of all instances share one
				// budget, and only the first 20 failures are logged.
				if (err-- > 0)
					Logger.println(t.toString(), t);
			}
		}

		if (ConfSysMon.oshi_plugin_enabled) {
			try {
				oshi.loadPlugin();
			} catch (Throwable t) {
				if (err-- > 0)
					Logger.println(t.toString(), t);
			}
		}
	}

	static int err = 20;
	/**
	 * Time the CPU first reached the event threshold, or 0 when it is currently below it.
	 */
	private long last_over_start;

	private void doProcess(CounterPack1 pack) {
		if (oshi == null) {
			return;
		}
		long now = System.currentTimeMillis();

		Cpu vc = oshi.getCpu();
		if (vc != null) {
			pack.cpu = vc.total * ConfSysMon.correction_factor_cpu;
			pack.cpu_sys = vc.sys;
			pack.cpu_usr = vc.user;
			pack.cpu_wait = vc.wait;
			pack.cpu_steal = vc.stolen;
			pack.cpu_irq = vc.irq;

		}

		// The alert needs CPU at or above the threshold for the whole duration. For example, with
		// 90 percent and 5000 ms, readings of 95 from t=0 trigger at t=5000. The timer then
		// resets, so a further alert needs another full duration.
		if (ConfSysMon.cpu_event_enabled) {
			if (pack.cpu >= ConfSysMon.cpu_event_percent) {
				if (last_over_start == 0)
					last_over_start = now;
			} else {
				last_over_start = 0;
			}
			if (last_over_start > 0 && (now - last_over_start >= ConfSysMon.cpu_event_duration)) {
				Alert.cpuRate(pack.cpu);
				last_over_start = 0;
			}
		}

		int pid = oshi.pid();

		// Process CPU comes either from /proc via getProcCpu or from the OSHI proxy, chosen by
		// configuration on each call.
		if (ConfSysMon.oshi_proc_cpu_from_sysfile) {
			pack.cpu_proc = getProcCpu(pid);
		} else {
			pack.cpu_proc = oshi.procCpu(pid);
		}

		if (ConfSysMon.oshi_disk_enabled) {
			// The interval is reapplied each call so that configuration changes take effect.
			disk.setInterval(ConfSysMon.oshi_disk_interval);
			pack.disk = disk.call();
		}

		// Unlike CPU, the disk alert fires on every call while usage is at or above the threshold.
		if (ConfSysMon.disk_event_enabled) {
			if (pack.disk >= ConfSysMon.disk_event_percent) {
				Alert.diskRate(pack.disk);
			}
		}

		pack.mem = oshi.mem();
		pack.swap = oshi.swap();
		if (ConfSysMon.oshi_proc_mem_enabled) {
			long rss = oshi.procMemRss(pid);
			// An existing extra map is reused so entries of earlier tasks (gc, threads) are kept.
			if (pack.extra == null)
				pack.extra = new MapValue();
			pack.extra.put("proc_mem_rss", rss);
			// RSS is also published to OpenMxEng for use outside this pack.
			OpenMxEng.process_memory_bytes = rss;
		}

	}

	/**
	 * Previous total CPU ticks and sample time, shared by every caller of getProcCpu.
	 */
	static long lastProcCpuTime = 0;
	static long lastTime = 0;
	private static final double millistime = 1000;

	/**
	 * Sums user, system and child user/system ticks from /proc/pid/stat and converts the change
	 * since the last call into percent per CPU, assuming 100 ticks per second. For example, 150
	 * ticks over 3000 ms gives 50, which is 12.5 with 4 CPUs. The first call only records a
	 * baseline and returns 0.
	 */
	static float getProcCpu(int pid) {
		try {
			final int ncpu = Runtime.getRuntime().availableProcessors();

			long now = System.currentTimeMillis();
			File f = new File("/proc/" + pid + "/stat");
			if (f.exists() == false)
				return 0;
			byte[] bytes = FileUtil.readAll(f);
			if (bytes == null)
				return 0f;
			String text = new String(bytes);
			String[] t = StringUtil.tokenizer(text, " ");
			// utime(14)+stime(15)+cutime(16)+cstime(17)
			long uCpuTime = Long.parseLong(t[13]);
			long sCpuTime = Long.parseLong(t[14]);
			uCpuTime += Long.parseLong(t[15]);
			sCpuTime += Long.parseLong(t[16]);
			long totCpuTime = uCpuTime + sCpuTime;

			long oldCpuTime = lastProcCpuTime;
			long scClkTck = 100;

			double timediff = now - lastTime;

			lastTime = now;
			lastProcCpuTime = totCpuTime;
			// The baseline is stored before this check, so the next call can compute a rate.
			if (oldCpuTime <= 0 || timediff <= 0) {
				return 0;
			}

			return (float) ((double) (totCpuTime - oldCpuTime) / scClkTck / (timediff / millistime) * 100d) / ncpu;

		} catch (Exception e) {
			Logger.println("OSHI", " procCpu from Linux /proc: " + e);
			return 0;
		}
	}
}

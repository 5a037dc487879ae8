/*
 * Collects host and process metrics through a Sigar proxy into a counter pack. These are CPU
 * breakdown, process CPU, process RSS, disk, memory, swap and optional netstat counts. CPU and
 * disk alerts are raised as in the other system tasks, with CPU alert timing kept per instance.
 * Disk usage is refreshed on an interval through DeferedRun. A CPU-triggered thread dump check
 * runs after collection even if collection failed.
 */
package valvadex.agent.counter.task.res;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.ThreadDump;
import valvadex.agent.proxy.ISigar;
import valvadex.agent.proxy.SigarFactory;
import valvadex.agent.trace.Alert;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.NETSTAT;
import valvadex.lang.value.MapValue;
import valvadex.sigar.CpuPerc;
import valvadex.sigar.FileSystemUsage;
import valvadex.sigar.Mem;
import valvadex.sigar.NetStat;
import valvadex.sigar.ProcCpu;
import valvadex.sigar.ProcMem;
import valvadex.sigar.Swap;
import valvadex.util.DeferedRun;

public class SystemSigarTask implements ICounterTask {
	private ISigar sigar;

	public SystemSigarTask() {
		sigar = SigarFactory.create();
		sigar.getCpuPerc();
	}

	private DeferedRun<Float> disk = new DeferedRun<Float>(new DeferedRun.Exec<Float>() {
		public Float call() {
			long stime = System.currentTimeMillis();
			FileSystemUsage fs = sigar.getFileSystemUsage(ConfSysMon.sigar_disk_path);
			long etime = System.currentTimeMillis();
			// Disk reads taking 500 ms or longer are logged as a warning. A null usage result
			// yields 0.
			if (etime - stime >= 500)
				Logger.red("Warning!! sigar.disk(\"" + ConfSysMon.sigar_disk_path + "\") " + (etime - stime) + " ms");
			return fs == null ? 0f : (float) fs.usedPercent;
		}
	}, ConfSysMon.sigar_disk_interval, 0f);

	public void process(CounterPack1 pack) {
		// Exceptions from doProcess are dropped, and the pack keeps any fields set before the
		// failure.
		try {
			doProcess(pack);
		} catch (Exception e) {
		}

		Configure conf = Configure.getInstance();
		if (conf.thread_dump_enabled && conf.thread_dump_cpu > 0) {
			if (pack.cpu > conf.thread_dump_cpu) {
				ThreadDump.trigger();
			}
		}
	}

	private long last_over_start;

	private void doProcess(CounterPack1 pack) {
		// Nothing is collected when the proxy is missing or reports it is not usable.
		if (sigar == null || sigar.isOk() == false) {
			return;
		}
		long now = System.currentTimeMillis();

		CpuPerc vc = sigar.getCpuPerc();
		if (vc != null) {
			// Sigar reports fractions, so they are scaled to percent. For example, 0.42 becomes
			// 42, and the total is also multiplied by the correction factor.
			pack.cpu = (float) (vc.total * 100.0 * ConfSysMon.correction_factor_cpu);
			pack.cpu_sys = (float) (vc.sys * 100.0);
			pack.cpu_usr = (float) (vc.user * 100.0);
			pack.cpu_wait = (float) (vc.wait * 100.0);
			pack.cpu_steal = (float) (vc.stolen * 100.0);
			pack.cpu_irq = (float) (vc.irq * 100.0);
		}

		// The alert requires CPU at or above the threshold for the full configured duration, and
		// resets afterwards.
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

		long pid = sigar.getPid();

		ProcCpu pcpu = sigar.getProcCpu(pid);
		if (pcpu != null) {
			pack.cpu_proc = (float) (pcpu.percent * ConfSysMon.correction_factor_pcpu);
		}

		ProcMem pmem = sigar.getProcMem(pid);
		if ( pmem != null ) {
			// An existing extra map is reused so entries put there earlier are kept.
			if (pack.extra == null) {
				pack.extra = new MapValue();
			}
			pack.extra.put("proc_mem_rss", pmem.resident);
		}

		if (ConfSysMon.sigar_disk_enabled) {
			// The interval is reapplied each call so that configuration changes take effect.
			disk.setInterval(ConfSysMon.sigar_disk_interval);
			pack.disk = disk.call();
		}

		// The disk alert fires on every call while usage is at or above the threshold.
		if (ConfSysMon.disk_event_enabled) {
			if (pack.disk >= ConfSysMon.disk_event_percent) {
				Alert.diskRate(pack.disk);
			}
		}

		Mem mem = sigar.getMem();
		if (mem != null) {
			pack.mem = (float) mem.usedPercent;
		}

		Swap swap = sigar.getSwap();
		// Swap is skipped when the total is zero. For example, used 1024 of 4096 gives 25.
		if (swap != null && swap.total > 0) {
			pack.swap = (float) (swap.used * 100.0 / swap.total);
		}

		if (Configure.getInstance().counter_netstat_enabled) {
			NetStat nets = sigar.getNetStat();
			// A NETSTAT is attached even when no stats are returned, leaving its counts at their
			// defaults. fin_w combines both FIN_WAIT states.
			pack.netstat = new NETSTAT();
			if (nets != null) {
				pack.netstat.est = nets.established;
				pack.netstat.fin_w = nets.finWait1 + nets.finWait2;
				pack.netstat.clo_w = nets.closeWait;
				pack.netstat.tim_w = nets.timeWait;
			}
		}
	}
}

package valvadex.xtra.oshi;

import java.io.File;
import java.util.List;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.CentralProcessor.TickType;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.software.os.OSFileStore;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.proxy.IOshi;
import valvadex.lang.pack.TagCountPack;
import valvadex.oshi.Cpu;

/**
 * The OSHI back end that OshiFactory loads from the inner jar over lib5 (OSHI and JNA). Figures are percents;
 * CPU figures are taken between this call and the one before.
 */
public class OshiMain implements IOshi {
	private final HardwareAbstractionLayer hal;
	private final OperatingSystem os;
	private long[] lastTicks;
	private Cpu lastCpu = new Cpu();
	private OSProcess lastProc;
	private long[] lastNet;

	public OshiMain() {
		SystemInfo si = new SystemInfo();
		hal = si.getHardware();
		os = si.getOperatingSystem();
		// Baseline, so the first getCpu measures the time since construction.
		lastTicks = hal.getProcessor().getSystemCpuLoadTicks();
	}

	public int pid() {
		return os.getProcessId();
	}

	public synchronized Cpu getCpu() {
		long[] now = hal.getProcessor().getSystemCpuLoadTicks();
		long[] d = new long[now.length];
		long sum = 0;
		for (int i = 0; i < now.length; i++) {
			d[i] = now[i] - lastTicks[i];
			sum += d[i];
		}
		// too soon after the last call: no tick passed
		if (sum <= 0)
			return lastCpu;
		// lastTicks moves only when ticks passed, so calls too close together add up into the next
		// reading.
		lastTicks = now;
		Cpu c = new Cpu();
		// Gains of user 30, system 10, idle 50 and iowait 10 give sum 100: user 30, sys 10, idle
		// 50, wait 10, total 40.
		c.user = pct(d[TickType.USER.getIndex()], sum);
		c.nice = pct(d[TickType.NICE.getIndex()], sum);
		c.sys = pct(d[TickType.SYSTEM.getIndex()], sum);
		c.idle = pct(d[TickType.IDLE.getIndex()], sum);
		c.wait = pct(d[TickType.IOWAIT.getIndex()], sum);
		c.irq = pct(d[TickType.IRQ.getIndex()], sum);
		c.softirq = pct(d[TickType.SOFTIRQ.getIndex()], sum);
		c.stolen = pct(d[TickType.STEAL.getIndex()], sum);
		// busy time, as OSHI counts it: neither idle nor waiting on I/O
		c.total = 100f - c.idle - c.wait;
		lastCpu = c;
		return c;
	}

	public float mem() {
		GlobalMemory m = hal.getMemory();
		// A total of 16 GB with 4 GB available gives 75.
		return pct(m.getTotal() - m.getAvailable(), m.getTotal());
	}

	public float swap() {
		return pct(hal.getMemory().getVirtualMemory().getSwapUsed(), hal.getMemory().getVirtualMemory().getSwapTotal());
	}

	/** Used space of the file store holding dir (the longest mount point it lies under). */
	public float disk(String dir) {
		String path = new File(dir).getAbsolutePath();
		try {
			// The canonical path resolves links and "..", so the match sees the real location; if
			// that fails, the absolute path is kept.
			path = new File(dir).getCanonicalPath();
		} catch (Exception e) {
		}
		OSFileStore best = null;
		for (OSFileStore fs : os.getFileSystem().getFileStores()) {
			String m = fs.getMount();
			// "/data" matches "/data" and "/data/x" but not "/database"; a mount already ending in
			// the separator, such as "/", is not doubled.
			if ((path.equals(m) || path.startsWith(m.endsWith(File.separator) ? m : m + File.separator))
					&& (best == null || m.length() > best.getMount().length()))
				best = fs;
		}
		return best == null ? 0f : pct(best.getTotalSpace() - best.getUsableSpace(), best.getTotalSpace());
	}

	/** CPU of the process since the last call, over all processors (100 is every processor busy). */
	public synchronized float procCpu(int pid) {
		OSProcess p = os.getProcess(pid);
		if (p == null)
			return 0f;
		// Only one process is remembered; a first call or another pid gives null, which OSHI takes
		// as the load since the process started.
		OSProcess prior = lastProc != null && lastProc.getProcessID() == pid ? lastProc : null;
		lastProc = p;
		// A load of 2.0 on four logical processors gives 50.
		return (float) (p.getProcessCpuLoadBetweenTicks(prior) * 100d / hal.getProcessor().getLogicalProcessorCount());
	}

	public long procMemRss(int pid) {
		OSProcess p = os.getProcess(pid);
		return p == null ? 0L : p.getResidentSetSize();
	}

	/**
	 * Bytes, packets and errors in and out since the last call, summed over the interfaces whose names start with
	 * oshi_network_prefix; null on the first call, which only takes the baseline.
	 */
	public synchronized TagCountPack network() {
		long[] now = new long[6];
		List<NetworkIF> ifs = hal.getNetworkIFs();
		for (NetworkIF n : ifs) {
			if (n.getName().startsWith(ConfSysMon.oshi_network_prefix) == false)
				continue;
			now[0] += n.getBytesRecv();
			now[1] += n.getBytesSent();
			now[2] += n.getPacketsRecv();
			now[3] += n.getPacketsSent();
			now[4] += n.getInErrors();
			now[5] += n.getOutErrors();
		}
		long[] last = lastNet;
		lastNet = now;
		if (last == null)
			return null;
		TagCountPack p = new TagCountPack();
		p.category = "oshi_network";
		p.put("rx_bytes", now[0] - last[0]);
		p.put("tx_bytes", now[1] - last[1]);
		p.put("rx_packets", now[2] - last[2]);
		p.put("tx_packets", now[3] - last[3]);
		p.put("rx_errors", now[4] - last[4]);
		p.put("tx_errors", now[5] - last[5]);
		return p;
	}

	/** No plugin contract for this back end is in the code (what oshi_plugin_libroot would hold): nothing to load. */
	public void loadPlugin() {
	}

	private static float pct(long part, long total) {
		// A zero or negative total gives 0; the double math keeps part times 100 from overflowing
		// a long.
		return total <= 0 ? 0f : (float) (part * 100d / total);
	}
}

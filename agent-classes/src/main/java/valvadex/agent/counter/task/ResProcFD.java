package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;

import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.plugin.WrCounterPack;
import valvadex.agent.proxy.ISigar;
import valvadex.agent.proxy.SigarFactory;
import valvadex.agent.util.ReflectUtil;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.SystemUtil;

/**
 * Open file descriptors of the process as extra proc_fd: from sigar when it is on, else from the
 * Unix OperatingSystemMXBean. Nothing on Windows or where neither answers.
 */
public class ResProcFD implements ICounterTask {
	private ISigar sigar;

	public void process(CounterPack1 p) {
		if (SystemUtil.IS_WINDOWS)
			return;
		// -1 marks no reading, so a negative answer from sigar, or sigar being off, falls through
		// to the MXBean.
		long fd = -1;
		if (ConfSysMon.sigar_enabled) {
			// The sigar proxy is made on the first pass that needs it and kept for later passes.
			if (sigar == null)
				sigar = SigarFactory.create();
			if (sigar.isOk())
				fd = sigar.getProcFd(sigar.getPid());
		}
		if (fd < 0)
			fd = ReflectUtil.getLong(ManagementFactory.getOperatingSystemMXBean(), "getOpenFileDescriptorCount");
		// A negative value from both sources leaves proc_fd out of the pack rather than sending
		// it.
		if (fd >= 0)
			new WrCounterPack(p).put("proc_fd", fd);
	}
}

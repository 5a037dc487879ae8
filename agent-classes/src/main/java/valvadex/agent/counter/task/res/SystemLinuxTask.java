/*
 * Reads system CPU, process CPU and memory statistics through LinuxProcStatUtil and writes them
 * into a counter pack. A null CPU or memory snapshot leaves those pack fields untouched.
 */
package valvadex.agent.counter.task.res;

import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.util.LinuxProcStatUtil;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.SysJMX;

public class SystemLinuxTask implements ICounterTask {
	public void process(CounterPack1 pack) {
		LinuxProcStatUtil.CPUStat cpu = LinuxProcStatUtil.getCpu();
		if (cpu != null) {
			pack.cpu = cpu.pct * ConfSysMon.correction_factor_cpu;
			pack.cpu_sys = cpu.system;
			pack.cpu_usr = cpu.user;
			pack.cpu_wait = cpu.iowait;
			pack.cpu_steal = cpu.steal;
			pack.cpu_irq = cpu.irq;
		}
		// Process CPU is looked up by this JVM's PID and scaled by the process CPU correction
		// factor.
		pack.cpu_proc = LinuxProcStatUtil.getProcCpu(SysJMX.getProcessPID()) * ConfSysMon.correction_factor_pcpu;

		LinuxProcStatUtil.Memory memory = LinuxProcStatUtil.getMemory();
		if (memory != null) {
			// Used memory is total minus available, as a percentage. For example, total 8000 and
			// available 2000 give 75; a zero total gives 0.
			pack.mem = (memory.total == 0 ? 0 : (memory.total - memory.available) * 100f / memory.total);
			pack.swap = (memory.swaptotal == 0 ? 0 : (memory.swaptotal - memory.swapfree) * 100f / memory.swaptotal);
		}
		// Metering is the pack's core count as already set.
		pack.metering = pack.cpu_cores;
	}
}

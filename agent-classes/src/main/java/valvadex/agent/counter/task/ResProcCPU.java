/*
 * Computes process CPU use between consecutive calls from the JMX process CPU time and a
 * millisecond clock. The result goes into p.cputime.
 */
package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.DateUtil;
import valvadex.util.SysJMX;

public class ResProcCPU implements ICounterTask {
	private long oldTimeMilli = 0;
	private long oldCpuNano = 0;

	public void process(CounterPack1 p) {
		if(!SysJMX.isProcessCPU()) {
			return;
		}
		
		long now = DateUtil.nanoToMillis();
		long cpuNano = SysJMX.getProcessCPUnano();
		// The first sample only records a baseline, so no value is set until the second call.
		if (oldCpuNano <= 0) {
			oldTimeMilli = now;
			oldCpuNano = cpuNano;
			return;
		}
		long dTime = (now - oldTimeMilli);

		long dCpu = (cpuNano - oldCpuNano);

		oldCpuNano = cpuNano;
		oldTimeMilli = now;

		if (dTime > 0) {
			// CPU microseconds per elapsed millisecond: for example 2,000,000,000 ns over 5,000 ms
			// gives 2,000,000 / 5,000 = 400. The dTime check prevents division by zero.
			p.cputime = ((dCpu / 1000) / dTime);
		}
	}

}

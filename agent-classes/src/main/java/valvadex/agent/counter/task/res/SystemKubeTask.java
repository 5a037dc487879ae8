/*
 * Copies node CPU, memory and metering from the shared Kubernetes client into a counter pack, but
 * only while that data is fresh. The last nonzero metering is remembered across calls on this
 * instance and reused when the pack's metering is zero.
 */
package valvadex.agent.counter.task.res;

import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.kube.KubeClient;
import valvadex.lang.pack.CounterPack1;

public class SystemKubeTask implements ICounterTask {
	/**
	 * Stays -1 until a nonzero metering has been seen.
	 */
	float last_metering = -1f;

	@Override
	public void process(CounterPack1 pack) {
		long now = System.currentTimeMillis();
		KubeClient kclient = KubeClient.getInstance();

		// Node data older than 10 seconds is ignored, and the pack keeps its prior values.
		if (now < kclient.node_recv_time + 10000) {
			pack.cpu = kclient.cpu * ConfSysMon.correction_factor_cpu;
			pack.cpu_proc = kclient.cpu * ConfSysMon.correction_factor_pcpu;
			// Memory is a percentage of the limit, and a zero limit yields 0. For example, memory
			// 512 with limit 2048 gives 25.
			pack.mem = (kclient.limit == 0 ? 0 : kclient.memory * 100f / kclient.limit);
			pack.metering = (kclient.metering == 0 ? pack.cpu_cores : kclient.metering);
		}

		// A zero metering is replaced by the last nonzero one, or -1 if none was seen yet.
		if (pack.metering != 0) {
			last_metering = pack.metering;
		} else {
			pack.metering = last_metering;
		}
	}
}

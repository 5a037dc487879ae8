/*
 * Copies the cpu_proc value from the counter pack's inner data into the extra key cpu_proc_rate,
 * and logs it.
 */
package valvadex.agent.plugin.x.examples;

import valvadex.agent.plugin.WrCounterPack;
import valvadex.agent.plugin.x.ExtraCounter;

public class ExtraCounterExamples extends ExtraCounter {

	@Override
	public void process(WrCounterPack $pack) {
		float cpu_proc = $pack.inner().cpu_proc;
		$pack.put("cpu_proc_rate", cpu_proc);
		log("agent cpu: " + cpu_proc);
	}

}

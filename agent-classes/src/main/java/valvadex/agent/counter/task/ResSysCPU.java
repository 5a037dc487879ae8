/*
 * Fills each counter pack's system CPU, memory and swap figures by handing it to one back-end
 * task, chosen from the type ConfSysMon.findType() reports. The constructor chooses once and
 * registers a configuration observer that chooses again. update() is synchronized, so the
 * constructor call and an observer call never switch back ends at the same time. process sets
 * cpu_cores, runs the current back end, then fills metering if the back end left it at zero.
 */
package valvadex.agent.counter.task;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.SYSTYPE;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.SystemECSTask;
import valvadex.agent.counter.task.res.SystemJMXTask;
import valvadex.agent.counter.task.res.SystemKubeTask;
import valvadex.agent.counter.task.res.SystemLinuxTask;
import valvadex.agent.counter.task.res.SystemOshiTask;
import valvadex.agent.counter.task.res.SystemSigarTask;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.CounterPack1;

/**
 * System CPU, memory and swap through the back end that ConfSysMon.findType() chooses; chosen
 * again when the configuration changes.
 */
public class ResSysCPU implements ICounterTask {
	private byte systype = SYSTYPE.NONE;
	private ICounterTask sysmon;

	public ResSysCPU() {
		update();
		ConfObserver.add("SystemCPU", new Runnable() {
			public void run() {
				update();
			}
		});
	}

	private synchronized void update() {
		byte t = ConfSysMon.findType();
		// When the type is unchanged, the existing back end and any state it holds are kept; only
		// a new type builds a new task.
		if (systype == t)
			return;
		systype = t;
		switch (t) {
		case SYSTYPE.ECS:
			sysmon = new SystemECSTask();
			break;
		case SYSTYPE.KUBE:
			sysmon = new SystemKubeTask();
			break;
		case SYSTYPE.LINUX:
			sysmon = new SystemLinuxTask();
			break;
		case SYSTYPE.SIGAR:
			sysmon = new SystemSigarTask();
			break;
		case SYSTYPE.OSHI:
			sysmon = new SystemOshiTask();
			break;
		// Any type not listed above gets SystemJMXTask.
		default:
			sysmon = new SystemJMXTask();
			break;
		}
		Logger.println("SystemCPU", "system resources by " + sysmon.getClass().getSimpleName());
	}

	public void process(CounterPack1 p) {
		// The ECS and Linux back ends copy cpu_cores into metering, so it is set first.
		p.cpu_cores = Runtime.getRuntime().availableProcessors();
		sysmon.process(p);
		// Example: with 4 available processors and a back end that sets no metering, metering
		// becomes 4.
		if (p.metering == 0)
			p.metering = p.cpu_cores;
	}
}

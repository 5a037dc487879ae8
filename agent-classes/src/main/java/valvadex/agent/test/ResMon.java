/*
 * Runs a console monitor that prints system CPU, process CPU, memory and disk figures every three
 * seconds. main sets up home and configuration, then update picks an ICounterTask from
 * ConfSysMon.findType and is registered as a configuration observer, so a changed type swaps the
 * task. Each loop pass fills a fresh CounterPack1 through the current task and prints one row.
 */
package valvadex.agent.test;

import valvadex.agent.Configure;
import valvadex.agent.boot.AgentBoot;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.SYSTYPE;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.SystemECSTask;
import valvadex.agent.counter.task.res.SystemJMXTask;
import valvadex.agent.counter.task.res.SystemKubeTask;
import valvadex.agent.counter.task.res.SystemLinuxTask;
import valvadex.agent.counter.task.res.SystemOshiTask;
import valvadex.agent.counter.task.res.SystemSigarTask;
import valvadex.agent.logo.Logo;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.DateUtil;
import valvadex.util.FormatUtil;
import valvadex.util.JarUtil;
import valvadex.util.ThreadUtil;

public class ResMon {
	public static void main(String[] args) {
		String home = JarUtil.getJarLocation(AgentBoot.class);
		System.setProperty("valvadex.home", home);
		// valvadex.home must be set before waiting on configuration init, since it is read from that
		// property.
		Configure.getInstance().waitForInit();
		System.setProperty("valvadex.logo", "valvadex.logo");
	
		Logo.print();
		final ResMon r = new ResMon();
		r.update();
		// Re-runs update on each configuration change notice under this key; update returns early
		// when the type is unchanged, so the running task is kept.
		ConfObserver.add("SystemCPU", new Runnable() {
			public void run() {
				r.update();				
			}			
		});
		int x = 0;
		while(true) {
			ThreadUtil.sleep(3000);
			CounterPack1 p = new CounterPack1();
			r.sysmon.process(p);
			// The post-increment means the header prints before rows 1, 11, 21 and so on, when x
			// is tested at 0, 10, 20.
			if(x++%10==0) {
				System.out.println("       cpu\tpcpu\tmem\tdisk");
			}
			System.out.println(DateUtil.hhmmss(System.currentTimeMillis())+" "+toStr(p.cpu)+"\t"+toStr(p.cpu_proc)+"\t"+toStr(p.mem)+"\t"+toStr(p.disk));
		}
	}
	/**
	 * Starts at NONE, which no switch case uses, so the first update() always picks a collector.
	 */
	protected byte systype = SYSTYPE.NONE;
	protected ICounterTask sysmon = null;
	private void update() {
		byte thisType = ConfSysMon.findType();
		// An unchanged type keeps the existing task instance rather than building a new one.
		if (systype == thisType)
			return;

		systype = thisType;

		switch (thisType) {
		case SYSTYPE.ECS:
			sysmon = new SystemECSTask();
			System.out.println("System CPU collected by 'ECS' task");
			break;
		case SYSTYPE.KUBE:
			sysmon = new SystemKubeTask();
			System.out.println("System CPU collected by 'KUBE' task");
			break;
		case SYSTYPE.LINUX:
			sysmon = new SystemLinuxTask();
			System.out.println("System CPU collected by 'LNUX /proc/stat'");
			break;
		case SYSTYPE.JMX:
			sysmon = new SystemJMXTask();
			System.out.println("System CPU collected by 'JMX' task");
			break;
		case SYSTYPE.SIGAR:
			sysmon = new SystemSigarTask();
			System.out.println("System CPU collected by 'Sigar'");
			break;
		case SYSTYPE.OSHI:
			sysmon = new SystemOshiTask();
			System.out.println("System CPU collected by 'OSHI'");
			break;
		// Any type without a case, including NONE if findType returns it, falls back to the JMX
		// task.
		default:
			sysmon = new SystemJMXTask();
			System.out.println("System CPU collected by 'JMX' task(none)");
			break;
		}

	}

	/**
	 * The pattern asks for grouped thousands and one or two decimals, so 1234.5 prints as 1,234.5.
	 */
	private static String toStr(float f) {
		return FormatUtil.print(f, "#,##0.0#");
	}
}

/*
 * Prints host and process CPU usage every 5 seconds from three sources side by side: the JMX
 * proxy, the Linux proc-stat reader and the OSHI proxy. A background thread started first keeps
 * the process busy with repeated System.gc calls, so the process figures have load to measure.
 */
package valvadex.agent.setup;

import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.task.res.util.JmxSunProxy;
import valvadex.agent.counter.task.res.util.LinuxProcStatUtil;
import valvadex.agent.proxy.IOshi;
import valvadex.agent.proxy.OshiFactory;
import valvadex.util.AnsiPrint;
import valvadex.util.FormatUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class SysResTest {
	public static void main(String[] args) {
		selfLoad(args);

		ConfSysMon.oshi_enabled = true;

		JmxSunProxy jmx = new JmxSunProxy();
		IOshi oshi = OshiFactory.create();

		while (true) {
			float c1 = jmx.cpu();
			float p1 = jmx.processCpu();

			LinuxProcStatUtil.CPUStat cstat = LinuxProcStatUtil.getCpu();
			// When getCpu returns null, both proc-stat values print as 0 and getProcCpu is not
			// called.
			float c2 = cstat == null ? 0f : cstat.pct;
			float p2 = cstat == null ? 0f : LinuxProcStatUtil.getProcCpu(SysJMX.getProcessPID());

			float c3 = oshi.getCpu().total;
			float p3 = oshi.procCpu(oshi.pid());

			System.out.println(AnsiPrint.red("JMX  cpu=" + FormatUtil.prt2(c1) + " pcpu=" + FormatUtil.prt2(p1)));
			System.out.println(
					AnsiPrint.yellow("PRO  cpu=" + FormatUtil.prt2(c2) + " pcpu=" + FormatUtil.prt2(p2)));
			System.out.println(
					AnsiPrint.green("OSHI cpu=" + FormatUtil.prt2(c3) + " pcpu=" + FormatUtil.prt2(p3)) + " pid="
							+ oshi.pid());

			System.out.println();
			ThreadUtil.sleep(5000);
		}
	}

	protected static void selfLoad(String[] args) {
		// x is the number of gc calls in each 100 ms round, 10 by default; a non-numeric first
		// argument throws NumberFormatException.
		int x = args.length == 0 ? 10 : Integer.parseInt(args[0]);
		new Thread() {
			public void run() {
				while (true) {
					for (int i = 0; i < x; i++) {
						System.gc();
					}
					ThreadUtil.sleep(100);
				}
			}
		}.start();
	}
}

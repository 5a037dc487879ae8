/*
 * Acts as two agents over one connection. After the usual startup and connection wait, each cycle
 * registers the names agent1 and agent2 and sends a fixed counter pack for each through
 * DataPackSender.sendTest, one second apart. Cycles are aligned to multiples of the configured
 * realtime interval in whole seconds, and the second agent's cpu is scaled by the configured
 * correction factor.
 */
package valvadex.agent.setup;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.logo.Logo;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.JarUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class TestTwoAgent {
	public static void main(String[] args) {

		if (System.getProperty("valvadex.home") == null) {
			String home = JarUtil.getJarLocation(TestTwoAgent.class);
			System.setProperty("valvadex.home", home);
		}

		Configure conf = Configure.getInstance();
		Configure.getInstance().waitForInit();
		Configure.TCP_SESSION_ALLOWED = true;

		SecurityMaster.getInstance();
		System.setProperty("valvadex.name", "NET-PING-{pid}");

		String oname1 = "agent1";
		// The oids are hashes of fixed names, so they stay the same from run to run.
		int oid1 = HashUtil.hash(oname1);

		String oname2 = "agent2";
		int oid2 = HashUtil.hash(oname2);
		Logo.print();

		long seed = DateUtil.currentTime() ^ (((long) SysJMX.getProcessPID()) << 32);
		KeyGen.setSeed(seed);

		TcpRequestMgr.getInstance();
		TcpSession.getInstance().waitForConnection();

		SecurityMaster secuMaster = SecurityMaster.getInstance();

		// sleepx receives this value divided by 1000; an interval under 1000 ms gives 0, and the
		// multiple check then divides by zero.
		int sleepMs = conf.realtime_interval;

		while (true) {

			sleepx(sleepMs / 1000);

			// Both names are registered on every cycle, before their counters are sent.
			DataTextAgent.getInstance().add((byte) 13, oid1, oname1);

			DataTextAgent.getInstance().add((byte) 13, oid2, oname2);

			CounterPack1 pw = new CounterPack1();

			pw.pcode = secuMaster.PCODE;
			pw.oid = oid1;

			pw.time = System.currentTimeMillis();
			pw.duration = 5;
			pw.active_tx_slice = new short[] { 10, 10, 10 };
			pw.tps = 10;
			pw.resp_time = 100;
			pw.cpu = 50;
		
			DataPackSender.sendTest(pw);
			System.out.println(
					DateUtil.timestamp(pw.time) + " send data tps=" + pw.tps + " oid=" + pw.oid);

			// Spaces the two agents' packs one second apart.
			ThreadUtil.sleep(1000);

			pw = new CounterPack1();
			pw.pcode = secuMaster.PCODE;
			pw.oid = oid2;
			pw.time = System.currentTimeMillis();
			pw.duration = 5;
			pw.active_tx_slice = new short[] { 5, 5, 5 };
			pw.tps = 15;
			pw.resp_time = 100;
			pw.cpu = 30*ConfSysMon.correction_factor_cpu;

			
			
			DataPackSender.sendTest(pw);
			System.out.println(
					DateUtil.timestamp(pw.time) + " send data tps=" + pw.tps + " oid=" + pw.oid);

		}
	}

	// sleeps a second, then waits until the current second is a multiple of sec
	private static void sleepx(int sec) {
		// The initial one-second sleep keeps a call made right at a boundary from returning within
		// that same second.
		ThreadUtil.sleep(1000);

		while (true) {
			long now = DateUtil.currentTime() / 1000;
			// True when the epoch second is a multiple of sec, polled every 5 ms; with sec 5 it
			// returns at seconds ending in 0 or 5.
			if (now == (now / sec) * sec) {
				break;
			}
			try {
				Thread.sleep(5);
			} catch (Exception e) {
			}
		}
	}

}

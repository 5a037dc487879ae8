/*
 * Acts as a stand-alone network test client that sends a fixed counter pack to the collector over
 * and over. It first sets system properties, then loads the configuration and security state,
 * seeds the key generator and waits for the TCP session. After that it loops for ever: it waits
 * for the next interval boundary, fills a CounterPack1 with constant numbers and sends it. A
 * failed send is printed and the loop goes on.
 */
package valvadex.agent.setup;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.logo.Logo;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.DateUtil;
import valvadex.util.JarUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class NetPing {

	public static void main(String[] args) {

		// These properties are set before Configure.getInstance is first called, so configuration
		// loading can see them.
		System.setProperty("valvadex.disabled", "true");
		System.setProperty("valvadex.name", "NET-PING-{pid}");
		if (System.getProperty("valvadex.home") == null) {
			String home = JarUtil.getJarLocation(NetPing.class);
			System.setProperty("valvadex.home", home);
		}
		Configure conf = Configure.getInstance();
		Configure.getInstance().waitForInit();
		Configure.TCP_SESSION_ALLOWED = true;

		SecurityMaster.getInstance();

		Logo.print();
		// Shift binds tighter than XOR, so the PID is moved into the upper 32 bits and then XORed
		// with the current time.
		long seed = DateUtil.currentTime() ^ ((long) SysJMX.getProcessPID()) << 32;
		KeyGen.setSeed(seed);

		// Start tcp connection
		TcpRequestMgr.getInstance();
		TcpSession.getInstance().waitForConnection();

		// Start send counter pack
		int sleepMs = conf.realtime_interval;
		long lastSysTime = System.currentTimeMillis();
		while (true) {
			sleepx(sleepMs / 1000);
			// Rounds the time down to the interval. For example, with 5000 ms and a time of 12345,
			// the result is 10000.
			long time = (DateUtil.currentTime() / sleepMs) * sleepMs;
			CounterPack1 pw = new CounterPack1();
			pw.time = time;
			// Elapsed time is rounded to the nearest second. For example, 1600 ms gives
			// (1600+499)/1000 = 2.
			pw.duration = (int) ((DateUtil.systime() - lastSysTime + 499) / 1000);
			lastSysTime = DateUtil.systime();
			pw.active_tx_slice = new short[] { 10, 10, 10 };
			pw.tps = 10;
			pw.resp_time = 100;
			
			pw.cpu = 50 * ConfSysMon.correction_factor_cpu;
			
			System.out.println(DateUtil.timestamp() + " SEND PING DATA");

			try {
				TcpRequestMgr.getInstance().logSelf(pw);
				DataPackSender.send(pw);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Sleeps one full second first, so that a call made right at a boundary waits for the next
	 * one. It then polls every 5 ms until the epoch second is a multiple of sec; with sec 5 it
	 * returns at :00, :05, :10 and so on.
	 */
	private static void sleepx(int sec) {
		ThreadUtil.sleep(1000);
		while (true) {
			long now = DateUtil.currentTime() / 1000;
			if (now == (now / sec) * sec)
				return;
			try {
				Thread.sleep(5);
			} catch (Exception e) {
			}
		}
	}

}

/*
 * Sends synthetic tag-count packs to the collector every 3 seconds. It first runs the same startup
 * sequence as the other setup programs: configuration, security master, key seed and a wait for
 * the TCP connection. Each round sends one pack for the ap-perf category and one for db-pool, each
 * tagged with host, pid, agent name and IP, and echoes it to the console.
 */
package valvadex.agent.setup;

import java.util.Random;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.logo.Logo;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.AnsiPrint;
import valvadex.util.DateUtil;
import valvadex.util.IPUtil;
import valvadex.util.JarUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class TagCountTest {
	public static void main(String[] args) {
		System.setProperty("valvadex.disabled", "true");

		
		if (System.getProperty("valvadex.home") == null) {
			String home = JarUtil.getJarLocation(TagCountTest.class);
			System.setProperty("valvadex.home", home);
		}

		Configure.getInstance().waitForInit();
		Configure.TCP_SESSION_ALLOWED = true;

		SecurityMaster.getInstance();
		Logo.print();

		long seed = DateUtil.currentTime() ^ (((long) SysJMX.getProcessPID()) << 32);
		KeyGen.setSeed(seed);

		TcpRequestMgr.getInstance();
		TcpSession.getInstance().waitForConnection();

		while (true) {
			ThreadUtil.sleep(3000);
			// Floors the time to the whole second, e.g. 12345 ms becomes 12000.
			long time = DateUtil.currentTime() / 1000 * 1000;
			sendTagCount("ap-perf", time, "cpu", "mem", "net", "heap");
			sendTagCount("db-pool", time, "act", "idle");
			
		}
	}

	static Random r = new Random();

	private static void sendTagCount(String title, long time, String... fields) {
		TagCountPack p = new TagCountPack();
		p.time = time;
		p.category = title;
		p.putTag("host", SysJMX.getHostName());
		p.putTag("pid", "" + SysJMX.getProcessPID());
	
		p.putTag("oname", SecurityMaster.getInstance().ONAME);
		p.putTag("ip", IPUtil.toString(SecurityMaster.getInstance().IP));
		// The random bound grows by 300 per field: the first field is below 100, the second below
		// 400, the third below 700 and the fourth below 1000.
		int mux = 1;
		for (String f : fields) {
			p.put(f, r.nextInt(mux * 100));
			mux += 3;
		}
		
		SecurityMaster secuMaster = SecurityMaster.getInstance();
		p.pcode = secuMaster.PCODE;
		// oid is 0 rather than an agent hash; host, pid, name and IP travel as tags instead.
		p.oid = 0;
		TcpRequestMgr.getInstance().add(1, true, p);
		System.out.println(AnsiPrint.yellow(DateUtil.timestamp(time)+" "+p));
	}
}

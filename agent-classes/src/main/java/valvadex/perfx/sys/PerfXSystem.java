/*
 * Runs one daemon thread that collects host metrics on a timer and sends them as tagged count
 * packs. Each cycle sleeps, refreshes the host address if needed, then lets process check one
 * configuration flag per metric family and call the collector for the current OS. Collectors call
 * setTagAgentInfo, which reads the host field this thread keeps up to date.
 */
package valvadex.perfx.sys;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfPerfX;
import valvadex.lang.pack.TagCountPack;
import valvadex.perfx.sys.linux.LinuxDiskIO;
import valvadex.perfx.sys.linux.LinuxDiskInodeUsage;
import valvadex.perfx.sys.linux.LinuxDiskList;
import valvadex.perfx.sys.linux.tcp.TcpStateCounter;
import valvadex.perfx.sys.mac.tcp.TcpStateOSXCounter;
import valvadex.perfx.sys.win.WinDiskIO;
import valvadex.util.IPUtil;
import valvadex.util.StringLinkedSet;
import valvadex.util.SysJMX;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

public class PerfXSystem extends Thread {

	private static PerfXSystem instance;

	/**
	 * Synchronized lazy creation means concurrent callers share one instance and only the first
	 * call starts the thread.
	 */
	public static final synchronized PerfXSystem getInstance() {
		if (instance == null) {
			instance = new PerfXSystem();
			instance.setName("ValvaDex-PerfXSystem");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	@Override
	public void run() {
		while (true) {
			// While collection is disabled the flag is polled every 10 seconds, so turning it on
			// takes effect within that delay.
			if (ConfPerfX.perfx_system_enabled == false) {
				ThreadUtil.sleep(10000);
				continue;
			}
			ThreadUtil.sleep(ConfPerfX.perfx_system_interval);
			try {

				// The address may still be the unspecified value from field initialization, so it
				// is re-read before each cycle until a real one is known.
				if ("0.0.0.0".equals(host)) {
					host = IPUtil.toString(SecurityMaster.getInstance().IP);
				}
				process();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}


	public String host = IPUtil.toString(SecurityMaster.getInstance().IP);
	Configure conf = Configure.getInstance();

	private void process() {
		if (conf.getBoolean("perfx_system_disk_io_enabled", false)) {
			if (SystemUtil.IS_LINUX) {
				StringLinkedSet disks = LinuxDiskList.getDisks();
				if (disks.size() > 0) {
					LinuxDiskIO.send(disks);
				}
			} else if (SystemUtil.IS_WINDOWS) {
				WinDiskIO.send();
			}
		}

		if (conf.getBoolean("perfx_system_disk_inode_enabled", false)) {
			if (SystemUtil.IS_LINUX) {
				LinuxDiskInodeUsage.send();
			}
		}

		if (conf.getBoolean("perfx_system_tcp4count_enabled", false)) {
			if (SystemUtil.IS_LINUX)
				TcpStateCounter.tcp();
			else if (SystemUtil.IS_MAC)
				TcpStateOSXCounter.tcp4();
		}

		if (conf.getBoolean("perfx_system_tcp6count_enabled", false)) {
			if (SystemUtil.IS_LINUX)
				TcpStateCounter.tcp6();
			else if (SystemUtil.IS_MAC)
				TcpStateOSXCounter.tcp6();
		}

	}

	public static void setTagAgentInfo(TagCountPack p) {
		SecurityMaster secu = SecurityMaster.getInstance();
		p.putTag("oname", secu.ONAME);
		// Calling getInstance here also starts the collector thread if it is not running yet.
		p.putTag("host_ip", getInstance().host);
		p.putTag("pid", SysJMX.getProcessPID());
	}

}

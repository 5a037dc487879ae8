/*
 * Runs one daemon thread that sleeps for the configured interval and then runs the memory, GC and
 * operating-system actions, each behind its own setting that defaults to on. It also holds the
 * host address used in pack tags and a helper that adds the agent's identity tags to a pack.
 */
package valvadex.perfx.java;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfPerfX;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class PerfXJava extends Thread {
	private static PerfXJava instance = null;

	/**
	 * Synchronized so that concurrent first calls still create and start only one thread.
	 */
	public static final synchronized PerfXJava getInstance() {
		if (instance == null) {
			instance = new PerfXJava();
			instance.setName("ValvaDex-PerfX-Memory");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	@Override
	public void run() {
		while (true) {
			// While disabled, the thread polls the flag every 10 seconds instead of exiting, so
			// re-enabling resumes collection.
			if (!ConfPerfX.perfx_java_enabled) {
				ThreadUtil.sleep(10000);
			} else {
				ThreadUtil.sleep(ConfPerfX.perfx_java_interval);
				try {
					if ("0.0.0.0".equals(host))
						host = IPUtil.toString(SecurityMaster.getInstance().IP);
					process();
				} catch (Throwable t) {
					Logger.println(t.toString());
				}
			}
		}
	}

	public String host = IPUtil.toString(SecurityMaster.getInstance().IP);

	Configure conf = Configure.getInstance();

	private void process() {
		if (conf.getBoolean("perfx_java_memory_enabled", true)) {
			new PerfXMemAction().process();
		}
		if (conf.getBoolean("perfx_java_gc_enabled", true)) {
			new PerfXGCAction().process();
		}
		if (conf.getBoolean("perfx_java_os_enabled", true)) {
			new PerfXOperatingSystemAction().process();
		}

	}

	public static void setTagAgentInfo(TagCountPack p) {
		Configure conf = Configure.getInstance();
		SecurityMaster secu = SecurityMaster.getInstance();
		p.putTag("oname", secu.ONAME);
		if (StringUtil.isNotEmpty(conf.ONODE_NAME))
			p.putTag("onodeName", conf.ONODE_NAME);
		if (StringUtil.isNotEmpty(conf.OKIND_NAME))
			p.putTag("okindName", conf.OKIND_NAME);
		p.putTag("host_ip", PerfXJava.getInstance().host);
		p.putTag("pid", SysJMX.getProcessPID());
	}
}

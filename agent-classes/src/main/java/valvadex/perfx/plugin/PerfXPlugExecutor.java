package valvadex.perfx.plugin;

import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPerfX;
import valvadex.util.ThreadUtil;

/**
 * Runs loaded plugins on a daemon thread created lazily by getInstance. About once a second the
 * loop cuts the time to a whole second and calls process, which runs each plugin whose interval
 * has elapsed. load replaces the list from PerfXLoader, throttled by the configured load interval.
 */
public class PerfXPlugExecutor extends Thread {
	private static PerfXPlugExecutor instance = null;

	public static synchronized PerfXPlugExecutor getInstance() {
		if (instance == null) {
			instance = new PerfXPlugExecutor();
			instance.setDaemon(true);
			instance.setName("WhTap-PerfX-Plugin");
			instance.setPriority(Thread.NORM_PRIORITY - 1);
			instance.start();
		}
		return instance;
	}

	List<PerfXRun> plugin;
	long lastLoadTime;

	public void run() {
		while (true) {
			try {
				if (ConfPerfX.perfx_plugin_enabled == false) {
					ThreadUtil.sleep(10000);
					continue;
				}
				long time = (System.currentTimeMillis() / 1000) * 1000;
				process(time);
				ThreadUtil.sleep(1000);
			} catch (Throwable t) {
				Logger.println("perfx-plugin-exec", t.toString(), t);
				ThreadUtil.sleep(1000 * 60 * 5);
			}
		}
	}

	public void process(long time) {
		// Reading the field once keeps this pass on one list even if load replaces it meanwhile.
		List<PerfXRun> plugList = plugin;
		if (plugList == null)
			return;
		for (PerfXRun perfx : plugList) {
			try {
				// E.g. interval 5000 and last run 10000: skipped until time reaches 15000; the
				// stamp is set before running, so a throwing plugin still waits a full interval.
				if (perfx.isTooManyFail() || time < perfx.getLastRunTime() + perfx.getInterval()) {
					continue;
				}
				perfx.setLastRunTime(time);
				perfx.process();

			} catch (Throwable t) {
				perfx.addFail();
				Logger.println("perfx-plugin-exec", 10, t);
			}
		}
	}

	public void load() {
		long now = System.currentTimeMillis();
		long interval = ConfPerfX.perfx_plugin_load_interval;

		// With plugins present the wait grows sixfold, e.g. 10000 ms becomes 60000 ms.
		if (plugin != null && plugin.size() > 0) {
			interval = interval * 6;
		}
		if (now - lastLoadTime > interval) {
			lastLoadTime = now;
			plugin = PerfXLoader.load(ConfPerfX.perfx_plugin_libroot, null);
		}
	}

}

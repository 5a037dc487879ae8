/*
 * Runs one background daemon thread that owns every file watcher configured by "watchlog.<id>.*"
 * properties. At start and on each configuration change it rebuilds the watcher table from the
 * properties. It then loops forever, sleeping for the global check interval and calling process()
 * on each active watcher. Offsets are reset only at start or when the global enabled switch flips,
 * so other configuration changes keep each watcher's read position.
 */
package valvadex.logsink.watch;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.SortUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class WatchLogManager extends Thread {
	private static WatchLogManager instance;

	public static final synchronized WatchLogManager getInstance() {
		if (instance == null) {
			instance = new WatchLogManager();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	protected Configure conf = Configure.getInstance();
	public boolean watchEnabled = false;

	@Override
	public void run() {
		resetDogList(true);
		watchEnabled = ConfLogSink.watchlog_enabled;

		ConfObserver.add("watchLog", new Runnable() {
			public void run() {
				// The argument is true only when the global switch changed since the last rebuild.
				resetDogList(ConfLogSink.watchlog_enabled != watchEnabled);
				watchEnabled = ConfLogSink.watchlog_enabled;
			}
		});
		while (true) {
			if (watchEnabled) {
				ThreadUtil.sleep(ConfLogSink.watchlog_check_interval);
				process();
			} else {
				ThreadUtil.sleep(5000);
			}
		}
	}

	private StringKeyLinkedMap<WatchLog> table = new StringKeyLinkedMap<WatchLog>() {
		@Override
		protected WatchLog create(String key) {
			return new WatchLog(key);
		}
	};

	private void process() {
		Enumeration<WatchLog> en = table.values();
		while (en.hasMoreElements()) {
			WatchLog dog = en.nextElement();
			try {
				if (dog.isActive())
					dog.process();
			} catch (Throwable e) {
				dog.stop();
				Logger.println("WLOG", 10, e);
			}
		}
	}

	private void resetDogList(boolean reset) {

		StringLinkedSet ids = new StringLinkedSet();
		Properties prop = conf.property;
		Enumeration<String> en = (Enumeration<String>) prop.propertyNames();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			if (key.startsWith("watchlog.")) {
				if (key.endsWith(".enabled")) {
					// For example, "watchlog.err.enabled" yields the id "err"; the id is collected
					// whether the flag is true or false.
					String id = key.substring("watchlog.".length(), key.length() - ".enabled".length());
					ids.put(id);
				}
			}
		}
		String[] idlist = SortUtil.sort(ids.elements(), ids.size());
		for (int i = 0; i < idlist.length; i++) {
			String id = idlist[i];
			boolean enabled = conf.getBoolean("watchlog." + id + ".enabled", false);
			String file = conf.getValue("watchlog." + id + ".file");
			String[] words = conf.getStringSet("watchlog." + id + ".words", "", ",").getArray();
			int check_interval = conf.getInt("watchlog." + id + ".check_interval", 1000);
			
			// Entries without a file or keywords are removed from ids, so the sweep below deletes
			// any existing watcher for them.
			if (StringUtil.isNotEmpty(file) && words.length > 0) {
				// intern returns the existing watcher for the id or makes a new one through
				// create, so offsets survive a rebuild.
				WatchLog dog = table.intern(id);
				dog.config(id, new File(file));
				dog.words = words;
				// The per-watcher interval is floored at 1000 ms, and reads are spaced by roughly
				// the larger of it and the global sleep. For example, a 500 ms global sleep with
				// 3000 here reads about every 3 s.
				dog.check_interval = Math.max(check_interval, 1000);
				if (reset)
					dog.reset();

				if (enabled) {
					dog.activate();
				} else {
					dog.stop();
				}
			} else {
				ids.remove(id);
			}

		}

		StringEnumer en1 = table.keys();
		while (en1.hasMoreElements()) {
			String id = en1.nextString();
			if (ids.contains(id) == false) {
				table.remove(id);
			}
		}
	}

}

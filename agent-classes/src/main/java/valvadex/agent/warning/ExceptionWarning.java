/*
 * Runs as a background daemon thread that receives error records through a bounded queue and
 * raises a TRANSACTION_EXCEPTION event when a configured exception occurs often enough. Settings
 * are read into a map keyed by exception class name by initialze(), once at thread start and again
 * on each configuration change. For each record, checkActive() refreshes each group's activated
 * flag from its silent days, hours and interval. warning() then counts occurrences and sends the
 * event, plus an optional plugin action.
 */
package valvadex.agent.warning;

import java.util.Enumeration;
import java.util.TimeZone;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.plugin.PluginActionScript;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.EventPack;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.DateTimeHelper;
import valvadex.util.DateUtilGmt9;
import valvadex.util.RequestQueue;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class ExceptionWarning extends Thread {
	
	private static ExceptionWarning instance;
	
	/**
	 * Synchronized so that concurrent first callers create and start only one worker thread.
	 */
	public static synchronized ExceptionWarning getInstance() {
		if (instance == null) {
			instance = new ExceptionWarning();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	/**
	 * Holds up to 100 pending errors; run() is the only place that takes from it.
	 */
	private RequestQueue<ErrorArg> queue = new RequestQueue<ErrorArg>(100);

	public void add(ErrorArg arg) {
		queue.put(arg);
	}

	public void addError(ErrorArg arg) {
		add(arg);
	}
	
	static Configure conf = Configure.getInstance();

	private DateTimeHelper dateTime;

	public void run() {
		// Loads the settings before the first record is taken, then registers a reload that runs
		// on every configuration change.
		initialze();
		ConfObserver.add("ExceptionWarning", new Runnable() {
			public void run() {
				initialze();
			}
		});

		while (true) {
			try {
				ErrorArg m = queue.get();
				checkActive();
				warning(m);
			} catch (Throwable e) {
				Logger.println("EXCEPTION", 10, e.toString());
			}
		}

	}

	private StringKeyLinkedMap<WarnConf> warningConfig = new StringKeyLinkedMap<WarnConf>();
	private boolean enabled = false;

	private void initialze() {
		try {
			Configure conf = Configure.getInstance();
			// Both the agent-wide switch and the exception switch must be on; otherwise warnings
			// stop and every group is dropped.
			boolean exception_enabled = conf.exception_enabled && conf.enabled ;
			if (exception_enabled == false) {
				this.enabled = false;
				warningConfig.clear();
				return;
			}

			// Each id names a group whose keys are "exception.<id>.*", each falling back to the
			// shared "exception.*" value and then to a built-in default.
			String[] ids = conf.getStringSet("exception.config", "", ",").getArray();

			StringKeyLinkedMap<WarnConf> tmpConf = new StringKeyLinkedMap<WarnConf>();

			for (int i = 0; i < ids.length; i++) {
				WarnConf wc = new WarnConf();
				wc.id = ids[i];

				String exceptions = conf.getValue("exception." + ids[i] + ".name");
				// A group without a name list matches nothing, so it is skipped.
				if (StringUtil.isEmpty(exceptions)) {
					continue;
				}

				wc.silent_hour = conf.getIntSet("exception." + ids[i] + ".silent_hour",
						conf.getValue("exception.silent_hour", ""), ",");
				wc.silent_day = conf.getStringSet("exception." + ids[i] + ".silent_day",
						conf.getValue("exception.silent_day", ""), ",");

				wc.silent_interval = conf.getLong("exception." + ids[i] + ".silent_interval",
						conf.getLong("exception.silent_interval", 5 * 60 * 1000));
				wc.check_count = conf.getInt("exception." + ids[i] + ".check_count",
						conf.getInt("exception.check_count", 5));
				if (wc.check_count > 1000) {
					wc.check_count = 1000;
				}
				wc.check_period = conf.getLong("exception." + ids[i] + ".check_period",
						conf.getLong("exception.check_period", 5 * 60 * 1000));
				// The occurrence set is capped at the group's check_count, so it never holds more
				// times than one check needs.
				wc.occur.setMax(wc.check_count);

				wc.action = conf.getBoolean("exception." + ids[i] + ".action",
						conf.getBoolean("exception.action", false));

				// For a name list "A,B", A maps to wc and B to a copy with its own occurrence set,
				// so counts are kept per name; a name listed again later replaces the earlier
				// entry.
				if (exceptions.indexOf(',') < 0) {
					tmpConf.put(exceptions, wc);
				} else {
					String names[] = StringUtil.tokenizer(exceptions, ",");
					for (int n = 0; n < names.length; n++) {
						tmpConf.put(names[n], n == 0 ? wc : wc.copyNew());
					}
				}
			}
			enabled = tmpConf.size() > 0;
			if (enabled) {
				// The default zone "GMT+9" uses a ready helper; any other value builds one from
				// TimeZone.
				String tz = conf.getValue("exception.timezone", "GMT+9");
				dateTime = ("GMT+9").equalsIgnoreCase(tz) ? DateUtilGmt9.helper
						: DateTimeHelper.getDateTimeHelper(TimeZone.getTimeZone(tz));
			}
			// The new map replaces the old one in a single assignment, after it is fully built.
			this.warningConfig = tmpConf;
		} catch (Throwable t) {
			Logger.println(ThreadUtil.getStackTrace(t));
		}
	}

	protected boolean isTarget(String exception) {
		return warningConfig.containsKey(exception);
	}

	private long last_check = 0L;

	/**
	 * Runs at most once per 10 seconds. A group is active only when today is not a silent day, the
	 * hour is not a silent hour, and silent_interval has passed since its last warning (last at t
	 * with 300000 ms means inactive until t+300000).
	 */
	protected void checkActive() {
		// dateTime stays null until an enabled configuration loads; until then every flag keeps
		// its current value.
		if (dateTime == null)
			return;
		long now = System.currentTimeMillis();
		if (now - last_check < 10000L)
			return;
		last_check = now;
		String day = dateTime.getWeekDay(dateTime.yyyymmdd(now));
		int hour = dateTime.getHour(now);
		java.util.Enumeration<WarnConf> en = warningConfig.values();
		while (en.hasMoreElements()) {
			WarnConf wc = en.nextElement();

			boolean ok = true;
			if (wc.silent_day.contains(day))
				ok = false;
			if (wc.silent_hour.contains(hour))
				ok = false;
			if (now < wc.last_warning_time + wc.silent_interval)
				ok = false;
			wc.activated = ok;
		}
	}

	protected void warning(ErrorArg m) {
		if (enabled == false)
			return;
		
		// With this option on, the status is appended to the name, so a group must be configured
		// with names such as "X(500)"; the record itself is changed.
		if (conf.exception_status_code_enable && (m.exception == VALVADEX_ERROR.status_error || m.exception == VALVADEX_ERROR.httpc_error)) {
			m.className=m.className + "(" + m.status + ")";
		}
		WarnConf wc = warningConfig.get(m.className);
		if (wc == null)
			return;
		if (wc.activated == false)
			return;
		long now = System.currentTimeMillis();
		// With check_count 5 and check_period 300000, the fifth recorded time triggers a warning
		// only if the first stored time lies within the last 300000 ms.
		if (wc.check_count > 1) {
			wc.occur.put(now);
			if (wc.occur.size() < wc.check_count)
				return;
			// Returning here keeps the collected times, so later occurrences are counted against
			// them.
			if (wc.occur.getFirst() < now - wc.check_period)
				return;

			// Cleared so that the next warning needs a full new batch of occurrences.
			wc.occur.clear();
		}
		// Starts the silent interval, which takes effect at the next checkActive pass.
		wc.last_warning_time = now;
		EventPack e = new EventPack();
		e.title = "TRANSACTION_EXCEPTION";
		e.level = 20;
		e.status = 1;
		e.attr.put("url", Integer.toString(m.serviceHash));
		e.attr.put("class", m.className);
		// Extra attributes are sent only when appendHash is nonzero.
		if (m.appendHash != 0) {
			e.attr.put("ttype", Integer.toString(m.appendType));
			e.attr.put("thash", Integer.toString(m.appendHash));
		}
		e.message = m.className + " " + StringUtil.truncate(m.message, 200);
		DataPackSender.send(e);

		// Runs the plugin action for the group id only when the group enables it.
		if (wc.action)
			PluginActionScript.process(wc.id, m.className);
	}

}

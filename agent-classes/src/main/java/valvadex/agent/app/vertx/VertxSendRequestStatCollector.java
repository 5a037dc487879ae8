/*
 * Keeps per-name counts, errors and elapsed-time sums and maxima for the vertx_send_request
 * category and sends them as a TagCountPack whenever a report is triggered. startTrace and
 * endTrace write into a shared table. A daemon thread created once by getInstance blocks on a lock
 * until trigger notifies it, then calls process. process converts every table entry into one row
 * across parallel field lists, swaps in a new table and sends the pack.
 */
package valvadex.agent.app.vertx;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringKeyLinkedMap;

public class VertxSendRequestStatCollector extends Thread {

	private static VertxSendRequestStatCollector instance = null;

	/**
	 * Synchronized lazy creation, so only one collector thread is ever started.
	 */
	public synchronized static VertxSendRequestStatCollector getInstance() {
		if (instance == null) {
			instance = new VertxSendRequestStatCollector();
			instance.setDaemon(true);
			instance.setName("VertxSendRequest");
			instance.start();
		}
		return instance;
	}

	private Object lock = new Object();
	long workTime;

	/**
	 * Loops forever. Each notification causes one process call, and any failure is logged so the
	 * loop keeps running.
	 */
	public void run() {
		while (true) {
			try {
				synchronized (lock) {
					try {
						lock.wait();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				process();
			} catch (Throwable t) {
				Logger.println("VertxSendRequest", t.toString());
			}
		}
	}

	public void trigger(long time) {
		// Recorded before the notify, so process uses it as the pack time.
		workTime = time;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	static Configure conf = Configure.getInstance();
	StringKeyLinkedMap<VertxStat> vertxSendRequestTable = resetTable();

	static class VertxStat {
		int cnt;
		int err;
		long elapsedTimeSum;
		long elapsedTimeMax;
	}

	long lastTime = DateUtil.nanoToMillis();

	protected void process() {
		long now = DateUtil.nanoToMillis();
		// Elapsed seconds since the last run.
		double interval = (now - lastTime) / 1000.0;
		lastTime = now;

		// 처리 시간 너무 짧으면 drop
		if (interval <= 1) {
			// The table is left in place on this return, so pending counts are reported by a later
			// call over a longer interval.
			return;
		}

		TagCountPack p = new TagCountPack();
		p.category = "vertx_send_request";
		p.tags.put("!rectype", 2);
		p.time = workTime;
		ListValue idLv = p.fields.newList("@id");
		ListValue addrLv = p.fields.newList("address");
		ListValue tpsLv = p.fields.newList("tps");
		ListValue cntLv = p.fields.newList("trace_count");
		ListValue errLv = p.fields.newList("trace_error");
		ListValue timeSumLv = p.fields.newList("elapsed_time_sum");
		ListValue timeMaxLv = p.fields.newList("elapsed_time_max");

		String[] keys = vertxSendRequestTable.keyArray();
		for (int i = 0; i < keys.length; i++) {
			String name = keys[i];
			VertxStat vertxStat = vertxSendRequestTable.get(name);
			// A missing value is reported as an all-zero entry.
			if (vertxStat == null) {
				vertxStat = new VertxStat();
			}

			idLv.add(HashUtil.hash(name));
			addrLv.add(name);
			// Traces per second over the interval. For example, 30 traces in 15.0 seconds gives
			// 2.0.
			tpsLv.add((float) (vertxStat.cnt / interval));
			cntLv.add(vertxStat.cnt);
			errLv.add(vertxStat.err);
			timeSumLv.add(vertxStat.elapsedTimeSum);
			timeMaxLv.add(vertxStat.elapsedTimeMax);

		}
		if (vertxSendRequestTable.size() > 0) {
			// Replacing the table, rather than clearing it, resets every counter for the next
			// interval.
			vertxSendRequestTable = resetTable();
		}
		if (conf.debug_vertx_context_enabled) {
			Logger.println("VertxSendRequest=" + p);
		}
		DataPackSender.send(p);
	}

	private StringKeyLinkedMap<VertxStat> resetTable() {
		return new StringKeyLinkedMap<VertxStat>(191, 1) {
			protected VertxStat create(String key) {
				return new VertxStat();
			}
		};

	}

	/**
	 * A null name is skipped. Otherwise the name's entry is fetched or created in the table before
	 * the update.
	 */
	public void endTrace(String name, int elapsed, Throwable failure) {
		if (name != null) {
			VertxStat p = vertxSendRequestTable.intern(name);
			processVertxStat(p, elapsed, failure);
		}
	}

	/**
	 * The maximum starts at zero in a new entry, so the first positive elapsed value becomes the
	 * maximum.
	 */
	private void processVertxStat(VertxStat p, int elapsed, Throwable failure) {
		p.cnt++;
		p.elapsedTimeSum += elapsed;
		if (p.elapsedTimeMax < elapsed) {
			p.elapsedTimeMax = elapsed;
		}
		if (failure != null) {
			p.err++;
		}
	}

	/**
	 * Only adds the name, so it is listed with zero counts if no endTrace follows before the
	 * report.
	 */
	public void startTrace(String name, long start_time) {
		vertxSendRequestTable.intern(name);
	}
}

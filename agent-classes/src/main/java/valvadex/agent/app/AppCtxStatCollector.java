/*
 * Collects per-application-context counters and reports them as a TagCountPack from a daemon
 * thread. activeTx and endTx accumulate active and completed transaction counts into two maps
 * keyed by context name; trigger wakes the thread, which runs process to turn the maps into
 * parallel per-path lists, reset them and send the pack. The static parser chosen by update maps a
 * URL to its context name through getContextPath and also names the pack's parser tag.
 */
package valvadex.agent.app;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.value.ListValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class  AppCtxStatCollector extends Thread {

	private static AppCtxStatCollector instance;

	/**
	 * Lazily creates and starts the single daemon worker; synchronized so concurrent first calls
	 * start only one thread.
	 */
	public synchronized static AppCtxStatCollector getInstance() {
		if (instance == null) {
			instance = new AppCtxStatCollector();
			instance.setDaemon(true);
			instance.setName(AppCtxStatCollector.class.getSimpleName());
			instance.start();
		}
		return instance;
	}

	private Object lock = new Object();
	/**
	 * Time handed in by trigger and copied into the pack's time; the rate interval comes from
	 * lasttime instead.
	 */
	long workTime;

	/**
	 * Runs update once so a parser matching the configuration exists before the first report, then
	 * waits for trigger on each pass; any Throwable is logged so the loop keeps running.
	 */
	public void run() {
		// 객체 초기화를 위해
		update();
		while (true) {
			try {
				synchronized (lock) {
					try {
						lock.wait();
					} catch (Exception e) {
					}
				}
				process();
			} catch (Throwable t) {
				Logger.println("AppCtxStat", t.toString());
			}
		}
	}

	/**
	 * Stores the report time first, then wakes the worker, so process reads this time.
	 */
	public void trigger(long time) {
		this.workTime = time;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	static Configure conf = Configure.getInstance();
	StringKeyLinkedMap<Perf> appCtxTable = resetTable();
	StringKeyLinkedMap<Perf> actTable = resetTable();

	/**
	 * Counters for one context: act0, act3 and act8 are active counts by divAct bucket; cnt, err,
	 * timeSum, tolerated and satisfied come from finished transactions.
	 */
	static class Perf {
		int act0;
		int act3;
		int act8;
		int cnt;
		int err;
		long timeSum;
		int tolerated;
		int satisfied;

		int actx() {
			return act0 + act3 + act8;
		}
	}

	/**
	 * Millisecond time of the previous process call; the gap to now gives the interval used for
	 * tps.
	 */
	long lasttime = DateUtil.nanoToMillis();
	private static int appCtxParserReset;

	protected void process() {
		long now = DateUtil.nanoToMillis();
		double interval = (now - lasttime) / 1000.d;
		lasttime = now;
		// Calls within one second of the previous one send nothing, yet lasttime still advances
		// and the tables are not reset, so their counts roll into the next report.
		if (interval <= 1)
			return;

		// 처리할 Application context 목록
		List<String> pathList = new ArrayList<String>();
		// With configured paths, every configured path is reported, with zeros when it had no
		// traffic; otherwise only paths seen since the last report, with actTable-only keys
		// appended after appCtxTable keys without duplicates.
		if (conf.app_context_path_set.size() > 0) {
			StringEnumer en = conf.app_context_path_set.elements();
			while (en.hasMoreElements()) {
				pathList.add(en.nextString());
			}
		} else {
			if (appCtxTable.size() + actTable.size() == 0) {
				// No paths are configured and nothing was recorded, so no pack is sent.
				return;
			}
			StringEnumer en = appCtxTable.keys();
			while (en.hasMoreElements()) {
				pathList.add(en.nextString());
			}
			en = actTable.keys();
			while (en.hasMoreElements()) {
				String k = en.nextString();
				if (!appCtxTable.containsKey(k))
					pathList.add(k);
			}
		}
		TagCountPack p = new TagCountPack();
		p.category = "app_context_stat";
		p.time = workTime;
		// Falls back to the parser's class name when name() returns null.
		String name = appCtxParser.name();
		p.putTag("parser", name != null ? name : appCtxParser.getClass().getName());
		p.tags.put("!rectype", 2);
		// point
		ListValue idLv = p.fields.newList("@id");
		ListValue pathLv = p.fields.newList("path");
		// act
		ListValue actxLv = p.fields.newList("active_tx_count");
		ListValue act0Lv = p.fields.newList("active_tx_0");
		ListValue act3Lv = p.fields.newList("active_tx_3");
		ListValue act8Lv = p.fields.newList("active_tx_8");
		// perf
		ListValue tpsLv = p.fields.newList("tps");
		ListValue cntLv = p.fields.newList("tx_count");
		ListValue errLv = p.fields.newList("tx_error");
		ListValue timLv = p.fields.newList("tx_time_sum");
		ListValue cntToleLv = p.fields.newList("tx_tolerated");
		ListValue cntSatisLv = p.fields.newList("tx_satisfied");
		// Every list gets exactly one entry per path, so index i of each list describes the same
		// path.
		for (String path : pathList) {
			// point
			idLv.add(HashUtil.hash(path));
			pathLv.add(path);
			// act
			Perf pf = actTable.get(path);
			// A missing entry is reported as a fresh zero Perf rather than skipped, keeping the
			// lists aligned.
			if (pf == null) {
				pf = new Perf();
			}

			actxLv.add(pf.actx());
			act0Lv.add(pf.act0);
			act3Lv.add(pf.act3);
			act8Lv.add(pf.act8);
			// perf
			Perf contextStat = appCtxTable.get(path);
			if (contextStat == null) {
				contextStat = new Perf();
			}

			// perf
			tpsLv.add((float) (contextStat.cnt / interval));
			cntLv.add(contextStat.cnt);
			errLv.add(contextStat.err);
			timLv.add(contextStat.timeSum);
			cntToleLv.add(contextStat.tolerated);
			cntSatisLv.add(contextStat.satisfied);
		}
		// Both tables restart empty, so each sent report covers only its own interval.
		actTable.clear();
		if (appCtxTable.size() > 0) {
			appCtxTable = resetTable();
		}
		
		DataPackSender.send(p);
	}

	/**
	 * Empty map with capacity 191 and load factor 1.0 whose create hook yields a zero Perf;
	 * activeTx and endTx obtain entries through intern and increment them directly.
	 */
	private StringKeyLinkedMap<Perf> resetTable() {
		return new StringKeyLinkedMap<Perf>(191, 1.0f) {
			@Override
			protected Perf create(String key) {
				return new Perf();
			}
		};
	}

	/**
	 * Counts one active transaction for biz: divAct 1 goes to act3, 2 to act8, any other value to
	 * act0; a null biz is ignored.
	 */
	public void activeTx(String biz, int divAct) {
		if (biz == null)
			return;
		Perf p = actTable.intern(biz);
		switch (divAct) {
		case 1:
			p.act3++;
			break;
		case 2:
			p.act8++;
			break;
		default:
			p.act0++;
			break;
		}
	}
	
	/**
	 * Adds one completion: elapsed goes into timeSum; an error counts only in err, otherwise apdex
	 * 1 adds tolerated, 2 adds satisfied, and other values add to neither.
	 */
	public void endTx(String contextName, TxRecord tx) {
		if (contextName == null)
			return;
		Perf p = appCtxTable.intern(contextName);
		p.cnt++;
		p.timeSum += tx.elapsed;
		if (tx.error != 0) {
			p.err++;
		} else {
			switch (tx.apdex) {
			case 1:
				p.tolerated++;
				break;
			case 2:
				p.satisfied++;
				break;
			}
		}
	}

	// ---------------------------------------------------------
	private static String appCtxParserName = "default";
	/**
	 * Current parser, replaced only by update and read by getContextPath and process.
	 */
	private static IAppCtx appCtxParser = new PathDefault();

	public static String getContextPath(int hash, String url,TraceContext ctx) {
		return appCtxParser.parse(hash,url,ctx);
	}

	/**
	 * Rebuilds the parser when app_context_parser text or app_context_parser_reset changes:
	 * default, prefix and match pick the built-in classes, and any other name is loaded from a
	 * jar. The parser's own update runs on every call so it can reload its path list. Nothing
	 * happens while app_context_enabled is false.
	 */
	public static synchronized void update() {
		try {
			if (conf.app_context_enabled) {
				String newParser = StringUtil.trimEmpty(conf.app_context_parser);
				int reset = conf.app_context_parser_reset;
				if (!appCtxParserName.equals(newParser) || appCtxParserReset != reset) {

					try {
						appCtxParserReset = reset;
						appCtxParserName = newParser;
						if ("default".equals(newParser)) {
							appCtxParser = new PathDefault();
						} else if ("prefix".equals(newParser)) {
							appCtxParser = new PathPrefix();
						} else if ("match".equals(newParser)) {
							appCtxParser = new PathMatch();
						} else {
							appCtxParser = createDirect(newParser);
						}
						Logger.green(appCtxParser.getClass().getName());
					} catch (Exception e) {
						// The new name and reset value are already recorded, so PathDefault stays
						// in place until either setting changes again.
						appCtxParser = new PathDefault();
						Logger.red(e.toString());
					}
				}
				appCtxParser.update();
			}
		} catch (Throwable t) {
			Logger.red("AppCtxStatCollector: " + t.toString());
		}
	}

	/**
	 * Loads the class named newParser from the configured jar, falling back to PathDefault when
	 * the jar name is empty, contains '..', or loading yields null.
	 */
	private static IAppCtx createDirect(String newParser) {

		String jar = conf.app_context_parser_jarname;
		if (StringUtil.isEmpty(jar))
			return new PathDefault();

		if (jar.indexOf("..") >= 0) {
			Logger.red("'app_context_parser_jarname' cannot contain '..'.");
			return new PathDefault();
		}

		// Names that are relative or have no '/' resolve under valvadex.home/appctx, with "." when
		// the property is unset.
		if (jar.startsWith(".") || jar.indexOf("/") < 0) {
			jar = System.getProperty("valvadex.home", ".") + "/appctx/" + jar;
		}
		IAppCtx app = AppCtxParserLoader.load(jar, newParser);
		if (app == null) {
			app = new PathDefault();
		}
		return app;
	}
}

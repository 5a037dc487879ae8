/*
 * Collects application transaction totals, per-status counts, process CPU time and process memory
 * into labelled metric records and sends them as one pack from a daemon thread. Other code feeds
 * the shared static counters through update, countTxByStatus and the public fields. The loop in
 * run reads those counters every openmx_interval while ConfOpenMx.openmx_enabled is true. Each
 * cycle first resends the help descriptions when enough time has passed, then builds the records
 * and hands them to DataPackSender.
 */
package valvadex.agent.open;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfOpenMx;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.util.ReflectUtil;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.open.OpenMx;
import valvadex.lang.pack.open.OpenMxHelp;
import valvadex.lang.pack.open.OpenMxHelpPack;
import valvadex.lang.pack.open.OpenMxPack;
import valvadex.lang.service.TxRecord;
import valvadex.util.DateUtil;
import valvadex.util.IntLongLinkedMap;
import valvadex.util.SysJMX;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

public class OpenMxEng extends Thread {
	private static OpenMxEng instance;

	/**
	 * Creates and starts the engine thread on the first call and returns that same thread
	 * afterwards. The method is synchronized so two concurrent first callers cannot start two
	 * threads. The thread is a daemon so its endless loop does not keep the JVM alive.
	 */
	public static synchronized OpenMxEng getInstasnce() {
		if (instance == null) {
			instance = new OpenMxEng();
			instance.setDaemon(true);
			instance.setName("ValvaDex-OpenMxEng");
			instance.start();
		}
		return instance;
	}

	/**
	 * Holds the name, help text and type (counter or gauge) of each metric. It is filled once in
	 * the static block and sent whole by sendhelp.
	 */
	public final static List<OpenMxHelp> helpitems = new ArrayList<OpenMxHelp>(10);
	
	/**
	 * update adds each CounterPack1's values to these fields, and nothing in this class resets
	 * them, so process reports cumulative sums rather than per-interval values.
	 */
	public static long app_tx_time_sum;
	public static long app_tx_count_total;
	public static long app_tx_error_total;
	/**
	 * Not assigned in this class; process reports whatever value it holds at the time as a gauge.
	 */
	public static long app_tx_active_count;
	public static long process_cputime_total;
	/**
	 * A positive value is sent once and then reset to -1 by process. It must be set again before
	 * each cycle to take the place of the JMX lookup.
	 */
	public static long process_memory_bytes;
	/**
	 * One counter per listed status code; countTxByStatus increments them and process reports only
	 * the nonzero ones.
	 */
	private static long app_tx_status_count_200;
	private static long app_tx_status_count_201;
	private static long app_tx_status_count_202;
	private static long app_tx_status_count_204;
	private static long app_tx_status_count_301;
	private static long app_tx_status_count_302;
	private static long app_tx_status_count_304;
	private static long app_tx_status_count_400;
	private static long app_tx_status_count_401;
	private static long app_tx_status_count_403;
	private static long app_tx_status_count_404;
	private static long app_tx_status_count_500;
	private static long app_tx_status_count_502;
	private static long app_tx_status_count_503;
	private static long app_tx_status_count_504;
	/**
	 * Counts every status other than 0 and the fifteen listed codes, keyed by status code.
	 */
	public static IntLongLinkedMap app_tx_status_count_other;

	static {
		OpenMxHelp h = new OpenMxHelp("app_tx_count_total");
		h.put("help", "Total number of application tx requests.");
		h.put("type", "counter");
		helpitems.add(h);

		h = new OpenMxHelp("app_tx_error_total");
		h.put("help", "Total number of application tx error.");
		h.put("type", "counter");
		helpitems.add(h);

		h = new OpenMxHelp("app_tx_time_sum");
		h.put("help", "Application request latency in millis.");
		h.put("type", "counter");
		helpitems.add(h);

		h = new OpenMxHelp("app_tx_active_count");
		h.put("help", "Number of active concurrent requests.");
		h.put("type", "gauge");
		helpitems.add(h);

		h = new OpenMxHelp("process_cputime_total");
		h.put("help", "Total CPU time used by the process in millis.");
		h.put("type", "counter");
		helpitems.add(h);

		h = new OpenMxHelp("process_memory_bytes");
		h.put("help", "Physical memory usage of the process in bytes(by oshi).");
		h.put("type", "gauge");
		helpitems.add(h);

		h = new OpenMxHelp("app_tx_status_count");
		h.put("help", "Number of Transaction per Status Code");
		h.put("type", "counter");
		helpitems.add(h);
		
		app_tx_status_count_200 = 0;
		app_tx_status_count_201 = 0;
		app_tx_status_count_202 = 0;
		app_tx_status_count_204 = 0;
		app_tx_status_count_301 = 0;
		app_tx_status_count_302 = 0;
		app_tx_status_count_304 = 0;
		app_tx_status_count_400 = 0;
		app_tx_status_count_401 = 0;
		app_tx_status_count_403 = 0;
		app_tx_status_count_404 = 0;
		app_tx_status_count_500 = 0;
		app_tx_status_count_502 = 0;
		app_tx_status_count_503 = 0;
		app_tx_status_count_504 = 0;
		app_tx_status_count_other = new IntLongLinkedMap();
		// Resolved once here; it supplies the oname label for every record.
		secuMaster = SecurityMaster.getInstance();
	}

	public static void update(CounterPack1 cp) {
		app_tx_time_sum += cp.service_time_sum;
		app_tx_count_total += cp.service_count;
		app_tx_error_total += cp.service_error;

	}
	/**
	 * Status 0 is ignored. For example, 404 bumps its own counter, while 418 adds 1 to the entry
	 * for 418 in app_tx_status_count_other.
	 */
	public static void countTxByStatus(TxRecord tx) {
		switch(tx.status) {
		case 0:
			break;
		case 200:
			app_tx_status_count_200++;
			break;
		case 201:
			app_tx_status_count_201++;
			break;
		case 202:
			app_tx_status_count_202++;
			break;
		case 204:
			app_tx_status_count_204++;
			break;
		case 301:
			app_tx_status_count_301++;
			break;
		case 302:
			app_tx_status_count_302++;
			break;
		case 304:
			app_tx_status_count_304++;
			break;
		case 400:
			app_tx_status_count_400++;
			break;
		case 401:
			app_tx_status_count_401++;
			break;
		case 403:
			app_tx_status_count_403++;
			break;
		case 404:
			app_tx_status_count_404++;
			break;
		case 500:
			app_tx_status_count_500++;
			break;
		case 502:
			app_tx_status_count_502++;
			break;
		case 503:
			app_tx_status_count_503++;
			break;
		case 504:
			app_tx_status_count_504++;
			break;
		default:
			app_tx_status_count_other.add(tx.status, 1);
			break;
		}
	}
	/**
	 * While disabled, the loop rechecks every 5000 so that enabling takes effect without a
	 * restart. Any Throwable from process is swallowed so one failed cycle does not end the
	 * thread, and the interval sleep still runs.
	 */
	public void run() {
		while (true) {
			if (ConfOpenMx.openmx_enabled == false) {
				ThreadUtil.sleep(5000);
				continue;
			}
			try {
				process();
			} catch (Throwable t) {

			}
			ThreadUtil.sleep(ConfOpenMx.openmx_interval);
		}
	}

	/**
	 * Fetched on first use by the memory lookup in process and reused on later cycles.
	 */
	public OperatingSystemMXBean opBean;

	static SecurityMaster secuMaster;
	/**
	 * Clock reading from the last help send; it starts at 0.
	 */
	long last_help;

	private void process() {
		sendhelp();

		// Rounds down to a multiple of 1000 so every record of the cycle shares one timestamp; for
		// example, 12345678 becomes 12345000.
		long time = DateUtil.now() / 1000 * 1000;
		List<OpenMx> items = new ArrayList<OpenMx>();

		add(items, time, "app_tx_time_sum", app_tx_time_sum);
		add(items, time, "app_tx_count_total", app_tx_count_total);
		add(items, time, "app_tx_error_total", app_tx_error_total);
		add(items, time, "app_tx_active_count", app_tx_active_count);
		// The process CPU time is sent in milliseconds, as its help text says.
		add(items, time, "process_cputime_total", SysJMX.getProcessCPU());
		
		// Status records are emitted only when this is enabled: the fixed codes first, then the
		// other codes in the map's entry order.
		if(ConfOpenMx.openmx_tx_status_enabled) {
			addForStatus(items, time, "app_tx_status_count", 200, app_tx_status_count_200);
			addForStatus(items, time, "app_tx_status_count", 201, app_tx_status_count_201);
			addForStatus(items, time, "app_tx_status_count", 202, app_tx_status_count_202);
			addForStatus(items, time, "app_tx_status_count", 204, app_tx_status_count_204);
			addForStatus(items, time, "app_tx_status_count", 301, app_tx_status_count_301);
			addForStatus(items, time, "app_tx_status_count", 302, app_tx_status_count_302);
			addForStatus(items, time, "app_tx_status_count", 304, app_tx_status_count_304);
			addForStatus(items, time, "app_tx_status_count", 400, app_tx_status_count_400);
			addForStatus(items, time, "app_tx_status_count", 401, app_tx_status_count_401);
			addForStatus(items, time, "app_tx_status_count", 403, app_tx_status_count_403);
			addForStatus(items, time, "app_tx_status_count", 404, app_tx_status_count_404);
			addForStatus(items, time, "app_tx_status_count", 500, app_tx_status_count_500);
			addForStatus(items, time, "app_tx_status_count", 502, app_tx_status_count_502);
			addForStatus(items, time, "app_tx_status_count", 503, app_tx_status_count_503);
			addForStatus(items, time, "app_tx_status_count", 504, app_tx_status_count_504);
			Enumeration<IntLongLinkedMap.IntLongLinkedEntry> en = app_tx_status_count_other.entries();
			while (en.hasMoreElements()) {
				IntLongLinkedMap.IntLongLinkedEntry ent = en.nextElement();
				addForStatus(items, time, "app_tx_status_count", ent.getKey(),  ent.getValue());
			}
		}

		// Picks the memory value. A positive value already set wins; on runtimes that are not over
		// Java 10, or are IBM, -1 is sent; otherwise getProcessMemorySize is read from the
		// OperatingSystemMXBean through reflection.
		if (process_memory_bytes > 0) {
			add(items, time, "process_memory_bytes", process_memory_bytes);
		} else if (SystemUtil.IS_JAVA_OVER10() == false || SystemUtil.IS_JAVA_IBM == true) {
			add(items, time, "process_memory_bytes", (double) -1);
		} else {
			if (SystemUtil.IS_JAVA_OVER10() && SystemUtil.IS_JAVA_IBM == false) {
				if (opBean == null) {
					opBean = ManagementFactory.getOperatingSystemMXBean();
				}
				long mem = ReflectUtil.getLong(opBean, "getProcessMemorySize");
				add(items, time, "process_memory_bytes", mem);
			}
		}
		// Reset so that a value supplied from outside counts for one cycle only.
		process_memory_bytes = -1;

		if (ConfOpenMx.debug_openmx_enabled) {
			for (int i = 0; i < items.size(); i++) {
				Logger.yellow(items.get(i).toString());
			}
		}
		// The pack carries the same truncated time as its records.
		OpenMxPack p = new OpenMxPack();
		p.time = time;
		p.setRecords(items);
		DataPackSender.send(p);
	}

	/**
	 * Zero counts are dropped, so only statuses seen so far are sent. For example, three requests
	 * with 404 give one record named app_tx_status_count with value 3 and the label status=404,
	 * plus the common labels.
	 */
	private void addForStatus(List<OpenMx> items, long time, String name, int status, double value) {
		if(value == 0) {
			return;
		}
		OpenMx mx = new OpenMx(name, time, value);
		setCommon(mx);
		mx.addLabel("status", String.valueOf(status));
		items.add(mx);
	}
	
	private void add(List<OpenMx> items, long time, String name, double value) {
		OpenMx mx = new OpenMx(name, time, value);
		setCommon(mx);
		items.add(mx);
	}

	/**
	 * Adds the same oname and hostname labels to every record built by add and addForStatus.
	 */
	private void setCommon(OpenMx mx) {
		mx.addLabel("oname", secuMaster.ONAME);
		mx.addLabel("hostname", SysJMX.getHostName());
	}

	/**
	 * Sends the help pack only when at least 300000 have passed on the nanoToMillis clock since
	 * last_help. Because last_help starts at 0, the first cycle sends only if the clock already
	 * reads at least that much.
	 */
	private void sendhelp() {
		long now = DateUtil.nanoToMillis();
		if (now - last_help < 300000) {
			return;
		}
		last_help = now;
		OpenMxHelpPack p = new OpenMxHelpPack();
		p.time = DateUtil.now();
		p.setRecords(helpitems);
		DataPackSender.send(p);
	}
}

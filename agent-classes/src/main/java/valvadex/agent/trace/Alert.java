/*
 * Sends EventPack alerts through DataPackSender for rejected URLs, recursive execution, high heap,
 * CPU and disk usage, automatic thread kills, too many active transactions and out-of-memory
 * errors. Every method except checkTooManyActiveTx uses one throttle: a static last-sent timestamp
 * per alert kind, and an early return while now is before that timestamp plus the configured
 * interval. The timestamp is updated before the event is built. The heap, CPU and disk alerts also
 * run a configured action script with the formatted value when one is set. checkTooManyActiveTx
 * instead counts consecutive over-threshold calls and keeps a silent period whose suppressed
 * alerts are counted.
 */
package valvadex.agent.trace;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.plugin.PluginActionScript;
import valvadex.lang.pack.EventPack;
import valvadex.util.FormatUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;

public class Alert {
	static Configure conf = Configure.getInstance();
	/**
	 * Starts at 0, so the first rejection passes. With a 10000 ms interval, a rejection 4000 ms
	 * after one sent at time T is dropped, and one at T+10000 is sent.
	 */
	static long last_rejected = 0;

	public static void rejected(int hash, String url, int ip) {
		long now = System.currentTimeMillis();
		// This interval comes from ConfThrottle, while recursive reads its interval from the
		// Configure instance.
		if (now < last_rejected + ConfThrottle.reject_event_interval) {
			return;
		}
		last_rejected = now;
		EventPack e = new EventPack();
		e.title = "REJECTED_URL";
		e.level = 20;
		StringBuffer sb = new StringBuffer();
		sb.append("Rejected ").append(url);
		e.message = sb.toString(); 
		e.attr.put("hash", Integer.toString(hash));
		e.attr.put("url", url);
		e.attr.put("ip", IPUtil.toString(ip));
		DataPackSender.send(e);
	}

	static long last_recursive = 0;

	/**
	 * cnt appears only in the message text, as in "Too many times, recursive executed: /a #12",
	 * not as an attribute.
	 */
	public static void recursive(int hash, String url, int ip, int cnt) {
		long now = System.currentTimeMillis();
		if (now < last_recursive + conf.recursive_event_interval) {
			return;
		}
		last_recursive = now;
		EventPack e = new EventPack();
		e.title = "TOO_MANY_RECURSIVE_EXEC";
		e.level = 20;
		StringBuffer sb = new StringBuffer();
		sb.append("Too many times, recursive executed: ").append(url).append(" #").append(cnt);
		e.message = sb.toString(); 
		e.attr.put("hash", Integer.toString(hash));
		e.attr.put("url", url);
		e.attr.put("ip", IPUtil.toString(ip));
		DataPackSender.send(e);
	}

	/**
	 * Each alert kind has its own timestamp, so a heap alert does not hold back a CPU or disk
	 * alert.
	 */
	static long last_heap_event, last_cpu_event, last_disk_event;
	static long last_auto_thread_kill;
	/**
	 * Counts consecutive calls at or above too_many_actx_alert_count; it is reset by any call
	 * below that count and after each sent alert.
	 */
	static int too_many_actx_over_count;
	static long last_too_many_actx_time;
	/**
	 * Counts alerts suppressed by the silent period; it is reported and cleared only in a message
	 * that lists service names.
	 */
	static int too_many_actx_alert_ignored;

	/**
	 * used is not compared with heap_event_percent here; the threshold is only reported. The same
	 * prt2-formatted value goes into metricValue, the message and the script argument.
	 */
	public static void heapRate(float used) {
		long now = System.currentTimeMillis();
		if (now < last_heap_event + conf.heap_event_interval) {
			return;
		}
		last_heap_event = now;
		EventPack e = new EventPack();
		e.title = "HIGH_HEAP_MEM_USAGE";
		e.level = 20;
		e.attr.put("metricThreshold", Integer.toString(conf.heap_event_percent));
		e.attr.put("metricName", "heap_use");
		e.attr.put("metricValue", FormatUtil.prt2(used));
		String usedRate = FormatUtil.prt2(used);
		e.message = "Too high heap usage " + usedRate + "%";
		DataPackSender.send(e);
		// The action script runs only for events that passed the throttle.
		if (StringUtil.isNotEmpty(conf.heap_event_action)) {
			PluginActionScript.process(conf.heap_event_action, usedRate);
		}
	}

	public static void cpuRate(float cpu) {
		long now = System.currentTimeMillis();
		if (now < last_cpu_event + ConfSysMon.cpu_event_interval) {
			return;
		}
		last_cpu_event = now;
		EventPack e = new EventPack();
		e.title = "HIGH_CPU_USAGE";
		e.level = 20;
		e.attr.put("metricThreshold", Integer.toString(ConfSysMon.cpu_event_percent));
		e.attr.put("metricName", "cpu");
		e.attr.put("metricValue", FormatUtil.prt2(cpu));
		String cpuStr = FormatUtil.prt2(cpu);
		e.message = "Too high cpu usage " + cpuStr + "%";
		DataPackSender.send(e);
		if (StringUtil.isNotEmpty(ConfSysMon.cpu_event_action)) {
			PluginActionScript.process(ConfSysMon.cpu_event_action, cpuStr);
		}
	}

	/**
	 * Throttled by ConfSysMon.disk_event_interval; as with the CPU alert, the threshold is
	 * reported but not checked.
	 */
	public static void diskRate(float disk) {
		long now = System.currentTimeMillis();
		if (now < last_disk_event + ConfSysMon.disk_event_interval) {
			return;
		}
		last_disk_event = now;
		EventPack e = new EventPack();
		e.title = "HIGH_DISK_USAGE";
		e.level = 20;
		e.attr.put("metricThreshold", Integer.toString(ConfSysMon.disk_event_percent));
		e.attr.put("metricName", "disk");
		e.attr.put("metricValue", FormatUtil.prt2(disk));
		String diskStr = FormatUtil.prt2(disk);
		e.message = "Too high disk usage " + diskStr + "%";
		DataPackSender.send(e);
		if (StringUtil.isNotEmpty(ConfSysMon.disk_event_action)) {
			PluginActionScript.process(ConfSysMon.disk_event_action, diskStr);
		}
	}

	/**
	 * Only msg goes into the event, with status set to 1; no attributes are added.
	 */
	public static void autoThreadKill(String service_name, long thrid, String tname, int elapsed, String msg) {
		long now = System.currentTimeMillis();
		if (now < last_auto_thread_kill + conf.auto_thread_kill_event_interval) {
			return;
		}
		last_auto_thread_kill = now;
		EventPack e = new EventPack();
		e.title = "AUTO_THREAD_KILL";
		e.level = 20;
		e.status = 1;
		e.message = msg;
		DataPackSender.send(e);
	}

	public static void checkTooManyActiveTx(int active_tx_count) {
		if (active_tx_count < conf.too_many_actx_alert_count) {
			too_many_actx_over_count = 0;
			return;
		}
		too_many_actx_over_count++;
		// Needs too_many_actx_alert_over_time / 5000 consecutive over-threshold calls. For
		// example, 30000 gives 6, so the sixth call in a row may alert; a value under 5000 gives
		// 0, so the first over-threshold call qualifies.
		if (too_many_actx_over_count < conf.too_many_actx_alert_over_time / 5000)
			return;
		long now = System.currentTimeMillis();
		// The over count is not reset in the silent time, so each further over-threshold call
		// lands here and raises the ignored count.
		if (now < last_too_many_actx_time + conf.too_many_actx_alert_silent_time) {
			too_many_actx_alert_ignored++;
			return;
		}
		// Resetting the count means another full run of consecutive calls is needed before the
		// next alert.
		too_many_actx_over_count = 0;
		last_too_many_actx_time = now;
		try {
			StringBuffer sb = new StringBuffer(4096);

			String msg;
			if (conf.too_many_actx_alert_msg_url_count > 0) {
				sb.append("too many active #").append(active_tx_count);
				Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
				// Lists up to too_many_actx_alert_msg_url_count service names. Null or closed
				// contexts undo the increment so they take no slot, and the loop also stops when
				// the enumeration runs out.
				for (int i = 0; i < conf.too_many_actx_alert_msg_url_count && en.hasMoreElements(); i++) {
					TraceContext ent = en.nextElement();

					if (ent == null || ent.closed) {
						i--;
						continue;
					}
					sb.append("\n").append(ent.service_name);
				}
				if (too_many_actx_alert_ignored > 0) {
					sb.append("ignored: ").append(too_many_actx_alert_ignored).append("\n");
					too_many_actx_alert_ignored = 0;
				}
				msg = sb.toString();
			} else {
				// On this branch the ignored count is neither reported nor cleared.
				msg = "too many active #" + active_tx_count;
			}
			EventPack e = new EventPack();
			e.title = "TOO_MANY_ACTIVE_TX";
			e.level = 20;
			e.message = msg;
			DataPackSender.send(e);
		} catch (Exception e) {
			// A failure while building or sending is logged under ACTX_ALERT instead of reaching
			// the caller.
			Logger.println("ACTX_ALERT", e);
		}
	}

	static long last_oom_event;
	static String oname = System.getProperty("valvadex.oname");

	/**
	 * Level 30, above the 20 used by the other alerts; throttled by ConfSysMon.oom_event_interval,
	 * with the thread name as an attribute.
	 */
	public static void oom_error(String threadName, String errMessage) {
		long now = System.currentTimeMillis();
		if (now < last_oom_event + ConfSysMon.oom_event_interval) {
			return;
		}
		last_oom_event = now;
		EventPack e = new EventPack();
		e.title = "OUT_OF_MEMORY_ERROR";
		e.level = 30;
		e.attr.put("thread", threadName);
		e.message = errMessage;
		DataPackSender.send(e);
	}
}

/*
 * Builds TRANSACTION_EXCEPTION events for exceptions recorded on a service transaction. process
 * applies four status filters (global ignore list, per-status service-hash ignore sets, then the
 * same pair for alerts) before throttling per pair of service name and exception class via
 * timeMap, where repeats inside exception_alert_silent_time only grow an ignored count that the
 * next sent event reports and resets. resetIgnoreRecord, public here, clears counts for pairs idle
 * since a given time.
 */
package valvadex.agent.trace.exception;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.EventPack;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.IntSet;
import valvadex.util.LinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class DoService {
	static LinkedMap<UrlEx, ExceptionAlert.TIMECNT> timeMap = new LinkedMap<UrlEx, ExceptionAlert.TIMECNT>() {
		@Override
		protected ExceptionAlert.TIMECNT create(UrlEx key) {
			return new ExceptionAlert.TIMECNT();
		}

	}.setMax(1000);

	public static void resetIgnoreRecord(long base) {
		Enumeration<ExceptionAlert.TIMECNT> en = timeMap.values();
		while (en.hasMoreElements()) {
			ExceptionAlert.TIMECNT t = en.nextElement();
			if (t.last_alert_time < base && t.last_data_time < base) {
				t.ignored = 0;
			}
		}
	}

	static Configure conf = Configure.getInstance();

	public static void process(ExceptionAlert.Item r) {
		if (r.ctx == null)
			return;
		if (r.arg == null || r.arg.exception == null)
			return;

		// A status listed in status_ignore or status_alert_ignore drops every service; the set
		// lookups below drop it only for service hashes listed under that status.
		if (conf.status_ignore.contains(r.ctx.status))
			return;

		if (ignoreStatus(r.ctx.status, r.ctx.service_hash))
			return;

		if (conf.status_alert_ignore.contains(r.ctx.status))
			return;

		if (ignoreStatusAlert(r.ctx.status, r.ctx.service_hash))
			return;

		String url = r.ctx.service_name;

		if (url == null)
			return;

		String className = r.arg.exception.getClass().getName();
		if (className.startsWith("valvadex.")) {
			className = className.substring(className.lastIndexOf(".") + 1);
		}

		long now = System.currentTimeMillis();
		UrlEx urlex = new UrlEx(url, className);
		ExceptionAlert.TIMECNT tm = timeMap.intern(urlex);
		// Example: with a silent time of 5000 and an alert at 1000, errors at 3000 and 5500 are
		// counted, making ignored 2, and one at 6500 is sent with "ignored: 2".
		if (now - tm.last_alert_time < conf.exception_alert_silent_time) {
			tm.last_data_time = now;
			tm.ignored++;
			return;
		}
		tm.last_alert_time = now;

		String errorMsg = r.arg.message;
		// With no message the fully qualified class name is used, even when className above was
		// shortened.
		if (errorMsg == null)
			errorMsg = r.arg.exception.getClass().getName();
		int status = r.ctx.status;

		EventPack e = new EventPack();
		e.title = "TRANSACTION_EXCEPTION";
		e.level = 20;
		e.status = 1;
		if (r.ctx.origin_url != null)
			e.attr.put("url", r.ctx.origin_url);
		else
			e.attr.put("url", r.ctx.service_name);
		e.attr.put("status", Integer.toString(status));
		e.attr.put("txid", Long.toString(r.ctx.txid));
		e.attr.put("class", className);
		StringBuffer sb = new StringBuffer();
		sb.append("oname: ").append(SecurityMaster.getInstance().ONAME).append("\n");
		if (r.ctx.origin_url != null)
			sb.append("url: ").append(r.ctx.origin_url).append("\n");
		else
			sb.append("url: ").append(r.ctx.service_name).append("\n");
		// Status 0 is kept in the status attribute but left out of the message text.
		if (status > 0)
			sb.append("status: ").append(status).append("\n");
		sb.append("txid: ").append(r.ctx.txid).append("\n");
		sb.append("class: ").append(className).append("\n");

		if (tm.ignored > 0) {
			e.attr.put("ignored", Integer.toString(tm.ignored));
			sb.append("ignored: ").append(tm.ignored).append("\n");
			tm.ignored = 0;
		}

		if (errorMsg != null && errorMsg.length() > 0) {
			sb.append("message: ").append(StringUtil.truncate(errorMsg, 200)).append("\n");
		}

		// The stack trace is added for every exception except the status_error marker.
		if (VALVADEX_ERROR.status_error != r.arg.exception) {
			sb.append("stack:\n");
			ThreadUtil.getStackTrace(sb, r.arg.exception, conf.exception_alert_stack_size);
		}

		e.message = sb.toString();
		DataPackSender.send(e);
		return;
	}

	private static boolean ignoreStatus(int status, int serviceHash) {
		// A missing set for the status means no service is excluded for it.
		IntSet set = conf.status_ignore_set.get(status);
		if (set == null) {
			return false;
		}
		return set.contains(serviceHash);
	}

	private static boolean ignoreStatusAlert(int status, int serviceHash) {
		IntSet set = conf.status_alert_ignore_set.get(status);

		if (set == null) {
			return false;
		}
		return set.contains(serviceHash);
	}
}

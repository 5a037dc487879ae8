/*
 * Builds HTTPCALL_EXCEPTION events for exceptions raised by outbound HTTP calls. process drops
 * items lacking context, exception or call URL, or whose status is configured to be ignored, then
 * throttles per pair of call URL and exception class through timeMap: within
 * exception_alert_silent_time of the pair's last alert an item only raises its ignored count,
 * which the next sent event reports and resets. resetIgnoreRecord clears counts of pairs idle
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

public class DoHttpCall {
	/**
	 * One TIMECNT per URL and class pair, created on first intern; the map is configured with
	 * setMax(1000).
	 */
	static LinkedMap<UrlEx, ExceptionAlert.TIMECNT> timeMap = new LinkedMap<UrlEx, ExceptionAlert.TIMECNT>() {
		@Override
		protected ExceptionAlert.TIMECNT create(UrlEx key) {
			return new ExceptionAlert.TIMECNT();
		}

	}.setMax(1000);
	static Configure conf = Configure.getInstance();

	static void resetIgnoreRecord(long base) {
		Enumeration<ExceptionAlert.TIMECNT> en = timeMap.values();
		while (en.hasMoreElements()) {
			ExceptionAlert.TIMECNT t = en.nextElement();
			// Both times must predate base, so a pair still alerting or still being silenced keeps
			// its count.
			if (t.last_alert_time < base && t.last_data_time < base) {
				t.ignored = 0;
			}
		}
	}

	public static void process(ExceptionAlert.Item r) {
		if (r.ctx == null)
			return;
		if (r.arg == null || r.arg.exception == null)
			return;
		if (r.httpc == null || r.httpc.url == null)
			return;

		if (conf.httpc_status_alert_ignore.contains(r.httpc.status))
			return;

		if (ignoreHttpcStatusAlert(r.httpc.status, r.httpc.urlhash))
			return;

		// error_mode=2: status=0인 exception은 slow_httpc일 때만 전송
		if (conf.httpc_status_error_mode == 2) {
			// In mode 2 a call with no HTTP status alerts only when the error is slow_httpc.
			if (r.httpc.status == 0 && r.arg.exception != VALVADEX_ERROR.slow_httpc)
				return;
		}

		String className = r.arg.exception.getClass().getName();
		// Agent classes are shortened to their simple name, e.g. "valvadex.a.b.SomeError" becomes
		// "SomeError"; other class names stay fully qualified.
		if (className.startsWith("valvadex.")) {
			className = className.substring(className.lastIndexOf(".") + 1);
		}

		long now = System.currentTimeMillis();
		UrlEx urlex = new UrlEx(r.httpc.url, className);
		ExceptionAlert.TIMECNT tm = timeMap.intern(urlex);
		// Example with a silent time of 10000: after an alert at time T, an error at T+4000 raises
		// ignored to 1, and one at T+12000 is sent with "ignored: 1" and resets the count.
		if (now - tm.last_alert_time < conf.exception_alert_silent_time) {
			tm.last_data_time = now;
			tm.ignored++;
			return;
		}
		tm.last_alert_time = now;
		EventPack e = new EventPack();
		e.title = "HTTPCALL_EXCEPTION";
		e.level = 20;
		e.status = 1;
		e.attr.put("hash", Integer.toString(r.httpc.urlhash));
		e.attr.put("host", Integer.toString(r.httpc.hosthash));
		e.attr.put("port", Integer.toString(r.httpc.port));
		StringBuffer sb = new StringBuffer();
		// For httpc_error the argument message is left out of the event text.
		if (r.arg.exception != VALVADEX_ERROR.httpc_error && StringUtil.isNotEmpty(r.arg.message))
			sb.append(r.arg.message).append("\n");
		if (r.ctx.origin_url != null)
			e.attr.put("url", r.ctx.origin_url);
		else
			e.attr.put("url", r.ctx.service_name);
		e.attr.put("txid", Long.toString(r.ctx.txid));
		e.attr.put("httpc_url", r.httpc.url);
		e.attr.put("class", className);

		sb.append("oname: ").append(SecurityMaster.getInstance().ONAME).append("\n");
		if (r.ctx.origin_url != null)
			sb.append("url: ").append(r.ctx.origin_url).append("\n");
		else
			sb.append("url: ").append(r.ctx.service_name).append("\n");
		sb.append("txid: ").append(r.ctx.txid).append("\n");
		sb.append("httpc_url: ").append(r.httpc.url).append("\n");
		if (r.httpc.status > 0)
			sb.append("status: ").append(r.httpc.status).append("\n");
		if (StringUtil.isNotEmpty(r.httpc.status_reason))
			sb.append("reason: ").append(r.httpc.status_reason).append("\n");
		if (tm.ignored > 0) {
			e.attr.put("ignored", Integer.toString(tm.ignored));
			sb.append("ignored: ").append(tm.ignored).append("\n");
			tm.ignored = 0;
		}
		e.message = sb.toString();
		DataPackSender.send(e);
	}

	private static boolean ignoreHttpcStatusAlert(int status, int url) {
		// When this flag is off the per-status URL sets are not consulted at all.
		if (!conf._has_httpc_status_url_alert_ignore_set)
			return false;

		IntSet set = conf.httpc_status_url_alert_ignore_set.get(status);
		if (set == null)
			return false;

		return set.contains(url);
	}
}

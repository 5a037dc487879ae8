/*
 * Builds DB_SQL_EXCEPTION events for JDBC exceptions, throttled per pair of service name and
 * exception class through its own timeMap: repeats within exception_alert_silent_time of the
 * pair's last alert only count as ignored, and the next sent event reports and resets that count.
 * SQL text and stack trace are appended only when their config flags are on.
 */
package valvadex.agent.trace.exception;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.EventPack;
import valvadex.util.LinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class DoJdbc {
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
			// Entries whose alert and data times both precede base get their ignored count
			// cleared.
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

		// Alerts are keyed by service name, so an item whose context has none is dropped.
		String url = r.ctx.service_name;

		if (url == null)
			return;

		String className = null;
		// A positive SQL error code becomes part of the class key, so
		// "java.sql.SQLException(1017)" and "java.sql.SQLException(942)" are throttled separately.
		if (r.sqlErrCode > 0) {
			className = r.arg.exception.getClass().getName() + "(" + r.sqlErrCode + ")";
		} else {
			className = r.arg.exception.getClass().getName();
		}
		if (className.startsWith("valvadex.")) {
			className = className.substring(className.lastIndexOf(".") + 1);
		}

		long now = System.currentTimeMillis();
		UrlEx urlex = new UrlEx(url, className);
		ExceptionAlert.TIMECNT tm = timeMap.intern(urlex);
		if (now - tm.last_alert_time < conf.exception_alert_silent_time) {
			tm.last_data_time = now;
			tm.ignored++;
			return;
		}
		tm.last_alert_time = now;

		EventPack e = new EventPack();
		e.title = "DB_SQL_EXCEPTION";
		e.level = 20;
		e.status = 1;
		if (r.ctx.origin_url != null)
			e.attr.put("url", r.ctx.origin_url);
		else
			e.attr.put("url", r.ctx.service_name);
		e.attr.put("txid", Long.toString(r.ctx.txid));
		e.attr.put("class", className);

		StringBuffer sb = new StringBuffer();
		sb.append("oname: ").append(SecurityMaster.getInstance().ONAME).append("\n");
		if (r.ctx.origin_url != null)
			sb.append("url: ").append(r.ctx.origin_url).append("\n");
		else
			sb.append("url: ").append(r.ctx.service_name).append("\n");
		sb.append("txid: ").append(r.ctx.txid).append("\n");
		sb.append("class: ").append(className).append("\n");
		if (tm.ignored > 0) {
			e.attr.put("ignored", Integer.toString(tm.ignored));
			sb.append("ignored: ").append(tm.ignored).append("\n");
			tm.ignored = 0;
		}

		if (StringUtil.isNotEmpty(r.arg.message)) {
			// The message is cut with StringUtil.truncate at 200, while the SQL text below is
			// appended whole.
			sb.append("message: ").append(StringUtil.truncate(r.arg.message, 200)).append("\n");
		}

		if (conf.exception_alert_jdbc_sql_enabled && StringUtil.isNotEmpty(r.sqltext)) {
			sb.append("sql:\n");
			sb.append(r.sqltext).append("\n");
		}

		if (conf.exception_alert_jdbc_stack_enabled) {
			sb.append("stack:\n");
			// Stack depth comes from exception_alert_stack_size.
			ThreadUtil.getStackTrace(sb, r.arg.exception, conf.exception_alert_stack_size);
		}

		e.message = sb.toString();
		DataPackSender.send(e);
	}
}

/*
 * Runs one daemon thread that drains a bounded queue of finished request trace contexts and writes
 * each one as a "#DirectReqLog" line straight to LogTracer. Callers hand contexts in through add,
 * which only counts them when the queue is full. The run loop takes each context and skips it when
 * error-only mode is on and it has no error. Otherwise build turns it into a LineLog whose fields
 * are chosen by ReqLogConf flags, and the context is then reset. Queue capacity follows
 * configuration changes, and every failure message is rate-limited.
 */
package valvadex.reqlog.sink;

import java.io.IOException;

import valvadex.agent.Logger;
import valvadex.agent.trace.HttpLog;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.conf.ConfObserver;
import valvadex.logsink.LineLog;
import valvadex.logsink.fw.LogTracer;
import valvadex.reqlog.ReqLogConf;
import valvadex.util.IPUtil;
import valvadex.util.RequestQueue;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class ReqLogSinkThread extends Thread {

	private static ReqLogSinkThread instance;

	/**
	 * Synchronized, so callers that race on first use get one instance and start runs only once.
	 * The daemon flag keeps this thread from holding the JVM open.
	 */
	public static synchronized ReqLogSinkThread getInstance() {
		if (instance == null) {
			instance = new ReqLogSinkThread();
			instance.setName(ReqLogSinkThread.class.getSimpleName());
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private long last_log = System.currentTimeMillis();
	private long failcount = 0;
	private long last_write_log = System.currentTimeMillis();
	private long failwrite = 0;
	/**
	 * Holds contexts between add and the run loop; its starting capacity is read from ReqLogConf
	 * here, once.
	 */
	private RequestQueue<TraceContext> buffer = new RequestQueue<TraceContext>(ReqLogConf.reqlog_queue_size);

	public ReqLogSinkThread() {

		// Re-applies reqlog_queue_size each time the observer fires, so capacity changes at run
		// time without a new thread.
		ConfObserver.add(ReqLogSinkThread.class.getName(), new Runnable() {
			public void run() {
				buffer.setCapacity(ReqLogConf.reqlog_queue_size);
			}
		});
	}

	public void add(TraceContext r) {
		// When put returns false the context is not queued. failcount keeps the running total, but
		// a message prints only once more than reqlog_faillog_interval ms have passed since the
		// last one. With an interval of 10000, failures 2000 and 9000 ms after a message are
		// counted silently.
		boolean ok = buffer.put(r);
		if (ok == false) {
			failcount++;
			long now = System.currentTimeMillis();
			if (now - last_log > ReqLogConf.reqlog_faillog_interval) {
				last_log = now;
				Logger.println("reqlog queue full #" + failcount);
			}
		}
	}

	/**
	 * Static and starting at 0, so the first NullPointerException is always logged; later ones
	 * print at most once per 1,000,000 ms.
	 */
	static long lastnull = 0;

	boolean bRun = true;

	public void run() {
		while (bRun) {
			try {
				TraceContext r = buffer.get();
				process(r);
			} catch ( java.lang.NullPointerException t ) {
				long now = System.currentTimeMillis();
				if (now - lastnull > 1000000) {
					lastnull = now;
					Logger.println("reqlog sink fail null =>  "+ ThreadUtil.getStackTrace(t));
				}
			}
			 catch (Throwable t) {
				// Any other failure from get, build or logdirect is counted and throttled the same
				// way as add, and the loop goes on to the next context.
				failwrite++;
				long now = System.currentTimeMillis();
				if (now - last_write_log > ReqLogConf.reqlog_faillog_interval) {
					last_write_log = now;
					Logger.println("reqlog sink fail #" + failwrite + " " + t);
				}
			}
		}
	}

	private void process(TraceContext r) throws IOException {

		if (ReqLogConf.reqlog_error_only_enabled) {
			if (r.error != null)
				LogTracer.logdirect(build(r));
		} else {
			LogTracer.logdirect(build(r));
		}

		// Reached after the write, or after a context with no error was skipped in error-only
		// mode. If build or logdirect throws, reset does not run.
		r.reset();

	}

	private LineLog build(TraceContext x) {

		LineLog linelog = new LineLog();
		linelog.time = x.endTime;
		linelog.category = "#DirectReqLog";

		// The start time is derived: endTime 1000500 and elapsed 500 give stime 1000000.
		linelog.fields.put("stime", x.endTime - x.elapsed );
		if (ReqLogConf.reqlog_x_etime) {
			linelog.fields.put("etime", x.endTime);
		}
		if (ReqLogConf.reqlog_x_elapsed)
			linelog.fields.put("elapsed.n", x.elapsed);
		if (ReqLogConf.reqlog_x_url)
			linelog.fields.put("url", x.service_name);
		if (ReqLogConf.reqlog_x_full_url ) {
			// This appends to the context's own http_url buffer, not a copy. So /a with query b=1
			// becomes /a?b=1 in the context itself.
			StringBuffer fullUrl =x.http_url;
			if ( fullUrl!=null ){
				if ( x.http_query!=null)
					fullUrl.append("?").append(x.http_query);
				linelog.fields.put("fullUrl", fullUrl.toString());	
			}
		}
		
		
		if (ReqLogConf.reqlog_x_httphost && x.http_host != null)
			linelog.fields.put("httphost", x.http_host);
		if (ReqLogConf.reqlog_x_method)
			linelog.fields.put("method", x.http_method);
		if (ReqLogConf.reqlog_x_ip && x.remoteIp != 0)
			linelog.fields.put("ip", IPUtil.toString(x.remoteIp));
		if (ReqLogConf.reqlog_x_status)
			linelog.fields.put("status", x.status);
		if (ReqLogConf.reqlog_x_wcid && x.wclientId != 0)
			linelog.fields.put("wclient", x.wclientId);
		if (ReqLogConf.reqlog_x_login && x.login != null)
			linelog.fields.put("login", x.login);

		if (ReqLogConf.reqlog_x_error && x.error != null) {
			linelog.fields.put("errCls", x.error.className);
			if (ReqLogConf.reqlog_x_errormsg)
				linelog.fields.put("errMsg", StringUtil.limiting(x.error.message, ReqLogConf.reqlog_value_limit));
		}

		if (ReqLogConf.reqlog_x_useragent)
			linelog.fields.put("userAgent", StringUtil.limiting(x.userAgentString, ReqLogConf.reqlog_value_limit));
		if (ReqLogConf.reqlog_x_txid )
			linelog.fields.put("txid", x.txid);
		// A customer id goes out as custid when that flag is set, otherwise as gtid, never both.
		if (x.custid != null) {
			if (ReqLogConf.reqlog_x_custid) {
				linelog.fields.put("custid", x.custid);
			} else if (ReqLogConf.reqlog_x_gtid) {
				linelog.fields.put("gtid", x.custid);
			}
		}
		// mdepth is only written inside this check, so it needs the mtid flag and a nonzero mtid
		// as well as its own flag.
		if (ReqLogConf.reqlog_x_mtid && x.mtid != 0) {
			linelog.fields.put("mtid", x.mtid);
			if (ReqLogConf.reqlog_x_mdepth)
				linelog.fields.put("mdepth.n", x.mdepth);
		}
		
		if (ReqLogConf.reqlog_x_dbc && x.dbc_time > 0)
			linelog.fields.put("dbcTime.n", x.dbc_time);

		if (ReqLogConf.reqlog_x_sql && x.sql_count > 0) {
			linelog.fields.put("sqlCnt.n", x.sql_count);
			linelog.fields.put("sqlTime.n", x.sql_time);
		}
		if (ReqLogConf.reqlog_x_httpc && x.httpc_count > 0) {
			linelog.fields.put("httpCallCnt.n", x.httpc_count);
			linelog.fields.put("httpCallTime.n", x.httpc_time);
		}
		if (ReqLogConf.reqlog_x_rs && x.rs_count > 0) {
			linelog.fields.put("rsCnt.n", x.rs_count);
			linelog.fields.put("rsTime.n", x.rs_time);
		}
		
		// Header, parameter, cookie and response-header names become field names as they are. Each
		// value array is read with its key array's length, so every pair must be equal length.
		// Only parameter values are trimmed to reqlog_value_limit.
		if (x.reqlog != null) {
			HttpLog reqlog = x.reqlog;
			if (reqlog.req_header_key != null) {
				int len = reqlog.req_header_key.length;
				for (int i = 0; i < len; i++) {
					linelog.fields.put(reqlog.req_header_key[i], reqlog.req_header_value[i]);
				}
			}
			if (reqlog.req_parameter_key != null && reqlog.req_parameter_value != null) {
				int len = reqlog.req_parameter_key.length;
				for (int i = 0; i < len; i++) {
					linelog.fields.put(reqlog.req_parameter_key[i],
							StringUtil.limiting(reqlog.req_parameter_value[i], ReqLogConf.reqlog_value_limit));
				}
			}
			if (reqlog.req_cookie_key != null && reqlog.req_cookie_value != null) {
				int len = reqlog.req_cookie_key.length;
				for (int i = 0; i < len; i++) {
					linelog.fields.put(reqlog.req_cookie_key[i], reqlog.req_cookie_value[i]);
				}
			}

			if (reqlog.resp_header_key != null && reqlog.resp_header_value != null) {
				int len = reqlog.resp_header_key.length;
				for (int i = 0; i < len; i++) {
					linelog.fields.put(reqlog.resp_header_key[i], reqlog.resp_header_value[i]);
				}
			}
		}

		return linelog;
	}

}

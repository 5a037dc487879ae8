/*
 * Moves finished request traces from a bounded queue to the request-log file on one daemon thread.
 * add() queues each TraceContext and counts entries the queue refuses, logging the count at most
 * once per reqlog_faillog_interval. run() takes entries from the queue and formats each as
 * name=value pairs joined by the configured separator, following the ReqLogConf flags. It prints
 * each line to the writer held by ReqLogFile, resets the context and optionally flushes. Failures
 * are counted and logged under the same rate limit. Entries taken while no writer is open are
 * dropped.
 */
package valvadex.reqlog.file;

import java.io.IOException;

import valvadex.agent.Logger;
import valvadex.agent.trace.HttpLog;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.conf.ConfObserver;
import valvadex.reqlog.ReqLogConf;
import valvadex.util.IPUtil;
import valvadex.util.RequestQueue;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class ReqLogThread extends Thread {

	private static ReqLogThread instance;

	public synchronized static ReqLogThread getInstance() {
		if (instance == null) {
			instance = new ReqLogThread();
			instance.setName(ReqLogThread.class.getSimpleName());
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * Starts at construction time, so refusals within the first interval are counted but not
	 * logged.
	 */
	private long last_log = System.currentTimeMillis();
	/**
	 * Running totals that are never reset and are printed with each message.
	 */
	private long failcount = 0;
	private long last_write_log = System.currentTimeMillis();
	private long failwrite = 0;

	/**
	 * Sized from reqlog_queue_size as it stands when the instance is built. The observer below
	 * updates the size later.
	 */
	private RequestQueue<TraceContext> buffer = new RequestQueue<TraceContext>(ReqLogConf.reqlog_queue_size);

	public ReqLogThread() {
		// Registers a callback under this class name that sets the queue capacity again from
		// reqlog_queue_size.
		ConfObserver.add(ReqLogThread.class.getName(), new Runnable() {
			public void run() {
				buffer.setCapacity(ReqLogConf.reqlog_queue_size);
			}
		});
	}

	public void add(TraceContext r) {
		boolean ok = this.buffer.put(r);
		if (ok == false) {
			failcount++;
			long now = System.currentTimeMillis();
			if (now - last_log > ReqLogConf.reqlog_faillog_interval) {
				last_log = now;
				Logger.println("reqlog queue full #" + failcount);
			}
		}

	}

	boolean bRun = true;

	public void run() {

		// Only the first ten logged NullPointerExceptions carry a full stack trace. Later ones log
		// just the exception text.
		int stack = 0;

		while (bRun) {
			try {
				TraceContext r = buffer.get();
				process(r);
			} catch (NullPointerException t) {
				failwrite++;
				long now = System.currentTimeMillis();
				if (now - last_write_log > ReqLogConf.reqlog_faillog_interval) {
					last_write_log = now;
					try {
						// Logging errors are swallowed so the loop keeps running.
						if (stack < 10) {
							stack++;
							Logger.println("reqlog write fail #" + failwrite + " " + ThreadUtil.getStackTrace(t));
						} else {
							Logger.println("reqlog write fail #" + failwrite + " " + t);
						}
					} catch (Throwable ee) {
					}
				}
			} catch (Throwable t) {
				failwrite++;
				long now = System.currentTimeMillis();
				if (now - last_write_log > ReqLogConf.reqlog_faillog_interval) {
					last_write_log = now;
					Logger.println("reqlog write fail #" + failwrite + " " + t);

				}
			}
		}

	}

	/**
	 * Initialized during construction, which starts the file thread if it is not already running.
	 */
	private ReqLogFile logFile = ReqLogFile.getInstance();

	private void process(TraceContext r) throws IOException {
		// With no open writer, the entry is neither written nor reset.
		if (logFile.out != null) {
			if(ReqLogConf.reqlog_error_only_enabled){
				// In error-only mode, entries without an error are skipped but still reset.
				if(r.error != null){
					logFile.out.println(build(r));	
				}
			}else{
				logFile.out.println(build(r));
			}
			// Reset only after build() has read the fields.
			r.reset();
			if (ReqLogConf.reqlog_write_flush)
				logFile.out.flush();
		}
	}

	private String build(TraceContext x) {
		char seperator = ReqLogConf.reqlog_seperator;
		StringBuffer sb = new StringBuffer();
		// stime is always written as end minus elapsed. For example, endTime 10500 and elapsed 500
		// give stime=10000.
		sb.append("stime=").append(x.endTime - x.elapsed);
		if (ReqLogConf.reqlog_x_etime)
			sb.append(seperator).append("etime=").append(x.endTime);
		if (ReqLogConf.reqlog_x_elapsed)
			sb.append(seperator).append("elapsed=").append(x.elapsed);

		if (ReqLogConf.reqlog_x_url)
			sb.append(seperator).append("url=").append(x.service_name);

		if (ReqLogConf.reqlog_x_full_url) {
			sb.append(seperator).append("fullUrl=").append(x.http_url);
			// The query, when present, joins the same value after a '?', as in fullUrl=/a?x=1.
			if (x.http_query != null) {
				sb.append("?").append(x.http_query);
			}
		}

		if (ReqLogConf.reqlog_x_httphost)
			if (x.http_host != null)
				sb.append(seperator).append("httphost=").append(x.http_host);

		if (ReqLogConf.reqlog_x_method)
			sb.append(seperator).append("method=").append(x.http_method);

		// A zero remoteIp is left out.
		if (ReqLogConf.reqlog_x_ip)
			if (x.remoteIp != 0)
				sb.append(seperator).append("ip=").append(IPUtil.toString(x.remoteIp));

		if (ReqLogConf.reqlog_x_status)
			sb.append(seperator).append("status=").append(x.status);

		if (ReqLogConf.reqlog_x_wcid)
			if (x.wclientId != 0)
				sb.append(seperator).append("wcid=").append(x.wclientId);

		if (ReqLogConf.reqlog_x_login)
			if (x.login != null)
				sb.append(seperator).append("login=").append(x.login);

		if (ReqLogConf.reqlog_x_error)
			if (x.error != null) {
				sb.append(seperator).append("errCls=").append(x.error.className);
				if (ReqLogConf.reqlog_x_errormsg)
					sb.append(seperator).append("errMsg=").append(StringUtil.limiting(x.error.message, ReqLogConf.reqlog_value_limit));
			}

		if (ReqLogConf.reqlog_x_useragent)
			sb.append(seperator).append("userAgent=").append(StringUtil.limiting(x.userAgentString, ReqLogConf.reqlog_value_limit));

		if (ReqLogConf.reqlog_x_txid)
			sb.append(seperator).append("txid=").append(x.txid);

		// custid takes precedence. When it is off, the same value is written under the name gtid.
		if (x.custid != null)
			if (ReqLogConf.reqlog_x_custid) {
				sb.append(seperator).append("custid=").append(x.custid);
			} else if (ReqLogConf.reqlog_x_gtid) {
				sb.append(seperator).append("gtid=").append(x.custid);
			}

		// mdepth is written only alongside a nonzero mtid.
		if (ReqLogConf.reqlog_x_mtid)
			if (x.mtid != 0) {
				sb.append(seperator).append("mtid=").append(x.mtid);
				if (ReqLogConf.reqlog_x_mdepth)
					sb.append(seperator).append("mdepth=").append(x.mdepth);
			}

		// Timing fields appear only when their time or count is positive.
		if (ReqLogConf.reqlog_x_dbc)
			if (x.dbc_time > 0)
				sb.append(seperator).append("dbcTime=").append(x.dbc_time);

		if (ReqLogConf.reqlog_x_sql)
			if (x.sql_count > 0) {
				sb.append(seperator).append("sqlCnt=").append(x.sql_count);
				sb.append(seperator).append("sqlTime=").append(x.sql_time);
			}

		if (ReqLogConf.reqlog_x_httpc)
			if (x.httpc_count > 0) {
				sb.append(seperator).append("httpCallCnt=").append(x.httpc_count);
				sb.append(seperator).append("httpCallTime=").append(x.httpc_time);
			}

		if (ReqLogConf.reqlog_x_rs)
			if (x.rs_count > 0) {
				sb.append(seperator).append("rsCnt=").append(x.rs_count);
				sb.append(seperator).append("rsTime=").append(x.rs_time);
			}

		// Each value array is indexed by its key array's length, so the two must match in size.
		if (x.reqlog != null) {
			HttpLog reqlog = x.reqlog;
			if (reqlog.req_header_key != null) {
				int len = reqlog.req_header_key.length;
				for (int i = 0; i < len; i++) {
					sb.append(seperator).append(reqlog.req_header_key[i]).append("=").append(reqlog.req_header_value[i]);
				}
			}

			if (reqlog.req_parameter_key != null) {
				int len = reqlog.req_parameter_key.length;
				for (int i = 0; i < len; i++) {
					// Only parameter values are cut to reqlog_value_limit. Header and cookie
					// values are appended as they are.
					sb.append(seperator).append(reqlog.req_parameter_key[i]).append("=")
							.append(StringUtil.limiting(reqlog.req_parameter_value[i], ReqLogConf.reqlog_value_limit));
				}
			}

			if (reqlog.req_cookie_key != null) {
				int len = reqlog.req_cookie_key.length;
				for (int i = 0; i < len; i++) {
					sb.append(seperator).append(reqlog.req_cookie_key[i]).append("=").append(reqlog.req_cookie_value[i]);
				}
			}

			if (reqlog.resp_header_key != null) {
				int len = reqlog.resp_header_key.length;
				for (int i = 0; i < len; i++) {
					sb.append(seperator).append(reqlog.resp_header_key[i]).append("=").append(reqlog.resp_header_value[i]);
				}
			}
		}

		return sb.toString();

	}

}

/*
 * Queues exception alerts from service, HTTP-call and JDBC tracing and processes them on one
 * background daemon thread. Callers on traced threads use service, httpc or jdbc. Each of these
 * drops the event when its per-kind enable flag in Configure is off, and otherwise wraps it in an
 * Item tagged with a mode. The run loop takes Items from a shared RequestQueue sized by
 * exception_alert_buffer_size and dispatches each by mode to DoService, DoHttpCall or DoJdbc.
 * resetIgnoreRecord passes the same time cutoff to all three processors.
 */
package valvadex.agent.trace.exception;

import valvadex.agent.Configure;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.trace.TraceContext;
import valvadex.util.RequestQueue;

public class ExceptionAlert extends Thread {
	public final static int M_SERVICE = 1, M_HTTPC = 2, M_JDBC = 3;
	private static ExceptionAlert instance = null;

	/**
	 * Lazily creates and starts the single alert thread; synchronized so concurrent first callers
	 * get the same started instance, and marked daemon so it does not keep the JVM alive.
	 */
	public synchronized static ExceptionAlert getInstance() {
		if (instance == null) {
			instance = new ExceptionAlert();
			instance.setName("ValvaDex-ExceptionAlert");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	static class Item {
		TraceContext ctx;
		ErrorArg arg;
		CurHttpCall httpc;
		int mode;
		String sqltext;
		int sqlErrCode;

		public Item(TraceContext ctx, ErrorArg arg, int mode) {
			this.ctx = ctx;
			this.arg = arg;
			this.mode = mode;
		}

		public Item(TraceContext ctx, ErrorArg arg, CurHttpCall httpc, int mode) {
			this.ctx = ctx;
			this.arg = arg;
			this.httpc = httpc;
			this.mode = mode;
		}

		/**
		 * errArg must be non-null here because its sqlErrorCode is copied into the Item.
		 */
		public Item(TraceContext ctx, ErrorArg arg, String sqltext, int mode) {
			this.ctx = ctx;
			this.arg = arg;
			this.sqlErrCode = arg.sqlErrorCode;
			this.sqltext = sqltext;
			this.mode = mode;
		}
	}

	public void httpc(TraceContext ctx, ErrorArg errArg) {
		if (conf.exception_alert_httpc_enabled == false) {
			return;
		}
		// Copies the current call's URL, hashes and port out of the context at the moment the
		// alert is queued.
		CurHttpCall ha = new CurHttpCall();
		ha.url = ctx.httpc_url;
		ha.urlhash = ctx.active_httpc_hash;
		ha.hosthash = ctx.httpc_host_hash;
		ha.port = ctx.httpc_port;
		buffer.put(new Item(ctx, errArg, ha, M_HTTPC));
	}

	public void httpc(TraceContext ctx, ErrorArg arg, int status, String status_reason) {
		if (conf.exception_alert_httpc_enabled == false) {
			return;
		}
		CurHttpCall ha = new CurHttpCall();
		ha.url = ctx.httpc_url;
		ha.urlhash = ctx.active_httpc_hash;
		ha.hosthash = ctx.httpc_host_hash;
		ha.port = ctx.httpc_port;
		ha.status = status;
		ha.status_reason = status_reason;
		buffer.put(new Item(ctx, arg, ha, M_HTTPC));
	}

	public void service(TraceContext ctx, ErrorArg errArg) {
		if (conf.exception_alert_service_enabled == false) {
			return;
		}
		buffer.put(new Item(ctx, errArg, M_SERVICE));
	}

	public void jdbc(TraceContext ctx, String sqltext, ErrorArg errArg) {
		if (conf.exception_alert_jdbc_enabled == false) {
			return;
		}
		buffer.put(new Item(ctx, errArg, sqltext, M_JDBC));
	}

	static Configure conf = Configure.getInstance();
	private RequestQueue<Item> buffer = new RequestQueue<Item>(conf.exception_alert_buffer_size);

	boolean bRun = true;

	/**
	 * Any Throwable from a processor is swallowed so one bad Item cannot stop the loop; Items with
	 * an unknown mode are dropped.
	 */
	public void run() {
		while (bRun) {
			try {
				Item r = buffer.get();
				switch (r.mode) {
				case M_SERVICE:
					DoService.process(r);
					break;
				case M_HTTPC:
					DoHttpCall.process(r);
					break;
				case M_JDBC:
					DoJdbc.process(r);
					break;
				}
			} catch (Throwable e) {
			}
		}
	}

	static class TIMECNT {
		long last_alert_time;
		long last_data_time;
		int ignored;
	}

	public static void resetIgnoreRecord() {
		try {
			// The cutoff is now minus exception_alert_ignore_reset_time, e.g. 100000 - 60000 =
			// 40000 ms; a failure in any of the resets is swallowed.
			long base = System.currentTimeMillis() - conf.exception_alert_ignore_reset_time;
			DoService.resetIgnoreRecord(base);
			DoHttpCall.resetIgnoreRecord(base);
			DoJdbc.resetIgnoreRecord(base);
		} catch (Exception e) {
		}
	}
}

/*
 * Entry points for servlet valve tracing, in javax and jakarta forms. Each start checks its
 * setting, builds the shared IHttpTrace from the request's class loader on first use, wraps the
 * request and response, and starts an HTTP transaction. It then tags the request with the txid
 * under WTP-TXID. The returned context is the handle later passed to endHttpService or reject. The
 * public start and end methods catch every Throwable and log it, so on failure they return null or
 * carry on without it.
 */
package valvadex.agent.trace;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.proxy.HttpCtx;
import valvadex.agent.proxy.HttpJakartaFactory;
import valvadex.agent.proxy.HttpTraceFactory;
import valvadex.agent.proxy.IHttpTrace;

public class TraceHttpValve {
	/**
	 * One object serves both forms: the first start call of either kind builds it, and later calls
	 * of both kinds reuse it.
	 */
	private static IHttpTrace http = null;

	/**
	 * Caps logging of attribute failures: the test uses the value before the decrement, so logging
	 * happens at 10 down to 0, eleven times.
	 */
	static private int errorCount = 10;

	public static Object startJavaxValve(Object req, Object res) {
		try {
			return startHttpJavaxValve(req, res);
		} catch(Throwable t) {
			Logger.println("Javax Valve", 10, "fail to deploy ", t);
			return null;
		}
	}

	public static Object startJakartaValve(Object req, Object res) {
		try {
			return startHttpJakartaValve(req, res);
		} catch(Throwable t) {
			Logger.println("Jakarta Valve", 10, "fail to deploy ", t);
			return null;
		}
	}

	public static Object reject(Object ctx) {
		return TxTrace.reject((TraceContext) ctx);
	}

	private static Object lock = new Object();

	private static Object startHttpJavaxValve(Object req, Object res) {
		if (ConfTrace.trace_javax_servlet_enabled == false) {
			return null;
		}

		if (http == null) {
			// Checked again under the lock, so racing first requests build only one object.
			synchronized (lock) {
				if (http == null) {
					http = HttpTraceFactory.createValve(req.getClass().getClassLoader());
				}
			}
		}

		HttpCtx hc = http.wrap(req, res);

		if (hc != null) {
			TraceContext ctx = TxTrace.startHttpTx(hc.request, hc.response);
			try {
				if (ctx != null) {
					hc.request.setAttribute("WTP-TXID",String.valueOf(ctx.txid));
				}
			} catch(Throwable t) {
				if(errorCount-- >= 0){
					Logger.println("javax valve", t);
				}
			}
			return ctx;
		} else {
			return null;
		}
	}

	private static Object startHttpJakartaValve(Object req, Object res) {
		if (ConfTrace.trace_jakarta_servlet_enabled == false) {
			return null;
		}

		if (http == null) {
			synchronized (lock) {
				if (http == null) {
					http = HttpJakartaFactory.createValve(req.getClass().getClassLoader());
				}
			}
		}

		HttpCtx hc = http.wrap(req, res);
		if (hc != null) {
			TraceContext ctx = TxTrace.startHttpTx(hc.request, hc.response);
			try {
				if (ctx != null) {
					hc.request.setAttribute("WTP-TXID",String.valueOf(ctx.txid));
				}
			} catch(Throwable t) {
				if(errorCount-- >= 0){
					Logger.println("jakarta valve", t);
				}
			}
			return ctx;
		} else {
			return null;
		}
	}

	public static void endHttpService(Object stat, Throwable thro) {
		try {
			TxTrace.endHttpTx((TraceContext) stat, thro);
		} catch (Throwable t) {
			Logger.println("TraceValve", 10, "endHttpService", t);
		}
	}

}

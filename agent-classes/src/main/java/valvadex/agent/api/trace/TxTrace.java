package valvadex.agent.api.trace;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.conf.ConfUser;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.plugin.PluginHttpServiceEnd;
import valvadex.agent.plugin.PluginHttpServiceStart;
import valvadex.agent.trace.Alert;
import valvadex.agent.trace.ExceptionUnwrapper;
import valvadex.agent.trace.HttpLog;
import valvadex.agent.trace.Throttle;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpUtil;
import valvadex.agent.trace.urlnorm.UrlNormProxy;
import valvadex.reqlog.ReqLogConf;
import valvadex.reqlog.file.ReqLogThread;
import valvadex.reqlog.sink.ReqLogSinkThread;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.StrMatch;

/**
 * Foreground transactions (HTTP and service). Start and end follow TxTraceBackground, whose end
 * sequence they share; a foreground transaction is metered by MeterService.
 */
public class TxTrace extends TxTraceBackground {

	/**
	 * Shorthand with no hook arguments; the start plugin receives nulls.
	 */
	public static TraceContext startTx(String name) {
		return startTx(name, null, null, null, null, null);
	}

	/** As TxTraceBackground.startTx, but the transaction is a foreground one (metered by MeterService). */
	public static TraceContext startTx(String name, String className, String methodName, String methodDesc, Object _this,
			Object[] arg) {
		TraceContext ctx = TxTraceBackground.startTx(name, className, methodName, methodDesc, _this, arg);
		// This also applies to the fake context returned when the thread is sampled out.
		if (ctx != null)
			ctx.isBackground = false;
		return ctx;
	}

	public static void endTx(TraceContext ctx, Throwable thr) {
		endTx(ctx, null, thr);
	}

	/** Ends the transaction opened for SQL that ran after its own transaction had closed. */
	public static void endSqlTx(TraceContext ctx, Throwable thr) {
		endTx(ctx, null, thr);
	}

	public static TraceContext startBranch(TraceContext pctx) {
		return startBranch(pctx, "Branch");
	}

	/**
	 * Opens a branch of the open transaction pctx on the calling thread: a child transaction
	 * (TxChild) bound to this thread, ended by endBranch. Null if pctx is null or closed.
	 */
	public static TraceContext startBranch(TraceContext pctx, String name) {
		// A closed parent gives no branch, just as a null parent does.
		if (TraceContext.isNullOrClosed(pctx))
			return null;
		TraceContext ctx = TxChild.startChild(pctx, name);
		// The child replaces the parent as this thread's context until endBranch runs.
		TxChild.attachChild(ctx);
		return ctx;
	}

	/** Ends the branch (null does nothing); on the parent's own thread the parent is bound again. */
	public static void endBranch(TraceContext pctx, TraceContext ctx) {
		if (ctx == null)
			return;
		TxChild.endChild(ctx, null);
		// The parent is re-bound only on its own thread. On any other thread, the branch's end
		// leaves nothing bound.
		if (pctx != null && pctx.closed == false && pctx.thread == Thread.currentThread())
			TraceContextManager.attach(pctx);
	}

	/**
	 * A null service name never matches any pattern.
	 */
	static boolean checkTxNameMatch(StrMatch m, String serviceName) {
		return serviceName != null && m.include(serviceName);
	}

	public static TraceContext startHttpTx(Request req, Response res) {
		if (!conf.transaction_enabled)
			return null;
		// A transaction already active on this thread is not nested. The request runs untraced,
		// and endHttpTx receives null.
		if (TraceContext.isActivated(TraceContextManager.getLocalContext()))
			return null;
		String url = req.getRequestURI();
		// A null URI is treated as "/".
		if (url == null)
			url = "/";
		// The ignore check uses the raw URI, but the transaction is named by the normalized one.
		if (IgnoreUrlCheck.isIgnoreUrl(HashUtil.hash(url), url))
			return null;
		TraceContext ctx = _serviceStartRealTx(UrlNormProxy.normalize(url));
		try {
			startHttpTx(ctx, req, res, url);
		} catch (Throwable t) {
			// The context is bound to the thread already: it is returned so that endHttpTx unbinds it.
			Logger.println("HttpTx", 10, t);
		}
		return ctx;
	}

	private static void startHttpTx(TraceContext ctx, Request req, Response res, String url) {
		ctx.request = req;
		ctx.response = res;
		ctx.origin_url = url;
		ctx.http_method = req.getMethod();
		ctx.http_query = req.getQueryString();
		ctx.http_content_type = req.getContentType();
		ctx.http_url = req.getRequestURL();
		ctx.http_host = req.getHeader("Host");
		if (ctx.http_host != null) {
			ctx.http_host_hash = HashUtil.hash(ctx.http_host);
			DataTextAgent.HTTP_DOMAIN.add(ctx.http_host_hash, ctx.http_host);
		}
		ctx.remoteAddr = req.getRemoteAddr();
		// Any colon is taken as IPv6. Such an address leaves remoteIp unset, which affects the IP
		// client id and IP blocking.
		if (ctx.remoteAddr != null && ctx.remoteAddr.indexOf(':') >= 0)
			ctx.remoteAddrIPv6 = true;
		else if (ctx.remoteAddr != null)
			ctx.remoteIp = IPUtil.toInt(ctx.remoteAddr);
		ctx.userAgentString = req.getHeader("User-Agent");
		if (ctx.userAgentString != null) {
			ctx.userAgent = HashUtil.hash(ctx.userAgentString);
			DataTextAgent.USERAGENT.add(ctx.userAgent, ctx.userAgentString);
		}
		String referer = req.getHeader("Referer");
		if (referer != null) {
			ctx.referer = HashUtil.hash(referer);
			DataTextAgent.REFERER.add(ctx.referer, referer);
		}
		if (ConfUser.wclient_enabled) {
			switch (ConfUser.wclient_trace_type) {
			case ConfUser.IP:
				ctx.wclientId = ctx.remoteIp;
				break;
			case ConfUser.COOKIE:
				ctx.wclientId = TxWebUtil.getWCID(req, res, 0);
				break;
			case ConfUser.HEADER:
				ctx.wclientId = TxWebUtil.getWCIDFromHeader(req);
				break;
			case ConfUser.JSESSION:
				ctx.wclientId = TxWebUtil.getWCIDCustom(req, res, ConfUser.wclient_jsession_key);
				break;
			}
			// A client id of 0 means none was found, and it is not counted as a user.
			if (ctx.wclientId != 0)
				MeterUsers.add(ctx.wclientId);
		}
		if (ConfMTrace.mtrace_enabled) {
			String v = req.getHeader(ConfMTrace._trace_mtrace_poid_key);
			if (v != null)
				ctx.setCallerPOID(v);
			v = req.getHeader(ConfMTrace._trace_mtrace_spec_key1);
			if (v != null)
				ctx.setTransferSPEC_URL1(v);
			v = req.getHeader(ConfMTrace._trace_mtrace_caller_key);
			if (v != null)
				ctx.setTransferMTID_CALLERTX(v);
		}
		// This is judged on the normalized service name, not the raw URL.
		ctx.isStaticContents = TxWebUtil.isStaticContents(ctx.service_name);
		TraceHttpUtil.dumpPrameter(req, ctx);
		// Request headers, parameters and cookies are captured at start. Response headers are
		// captured in endHttpTx.
		if (ReqLogConf._reqlog_has_httpreq) {
			HttpLog log = ctx.reqlog = new HttpLog();
			log.req_header_key = ReqLogConf.reqlog_header;
			log.req_header_value = reqlogValues(log.req_header_key, 0, req, res);
			log.req_parameter_key = ReqLogConf.reqlog_parameter;
			log.req_parameter_value = reqlogValues(log.req_parameter_key, 1, req, res);
			log.req_cookie_key = ReqLogConf.reqlog_cookie;
			log.req_cookie_value = reqlogValues(log.req_cookie_key, 2, req, res);
		}
		PluginHttpServiceStart.process(ctx, req, res);
	}

	/** The request log's values of keys: 0 request headers, 1 parameters, 2 cookies, 3 response headers. */
	private static String[] reqlogValues(String[] keys, int kind, Request req, Response res) {
		if (keys == null)
			return null;
		// The Cookie header is read once and parsed once per key.
		String cookie = kind == 2 ? req.getHeader("Cookie") : null;
		String[] v = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			if (kind == 0)
				v[i] = req.getHeader(keys[i]);
			else if (kind == 1)
				v[i] = req.getParameter(keys[i]);
			else if (kind == 2)
				v[i] = cookie == null ? null : TxWebUtil.parseCookie(cookie, keys[i]);
			else if (res != null)
				v[i] = res.getHeader(keys[i]);
		}
		return v;
	}

	/**
	 * Answers a blocked or throttled request itself (message, html or redirect as configured) and
	 * returns REJECT, which the hook passes to endHttpTx; null lets the request run.
	 */
	public static Object reject(TraceContext ctx) {
		if (ctx == null || ctx.response == null)
			return null;
		// A blocked request skips the throttle test below.
		boolean blocked = Throttle.isBlocking(ctx.service_hash, ctx.remoteIp);
		// Throttling applies while it is on and more transactions than its limit are active.
		if (!blocked && (!ConfThrottle.throttle_enabled || TraceContextManager.size() <= ConfThrottle.throttle_limit
				|| Throttle.isPassing(ctx.service_hash, ctx.service_name)))
			return null;
		// The ignore list overrides both blocking and throttling.
		if (Throttle.isIgnoreBlocking(ctx.service_hash, ctx.service_name, ctx.http_host_hash))
			return null;
		Alert.rejected(ctx.service_hash, ctx.service_name, ctx.remoteIp);
		int mode = blocked ? ConfThrottle.throttle_blocked_mode : ConfThrottle.throttle_rejected_mode;
		ConfThrottle.HTML html = blocked ? ConfThrottle.throttle_blocked_html : ConfThrottle.throttle_rejected_html;
		String fw = blocked ? ConfThrottle.throttle_blocked_forward : ConfThrottle.throttle_rejected_forward;
		// An html mode without html, or a forward mode with an empty target, falls back to the
		// plain message.
		if (mode == ConfThrottle.NOTICE_HTML && html != null)
			ctx.response.sendHtml(html.contents);
		else if (mode == ConfThrottle.NOTICE_FORWARD && fw != null && fw.length() > 0)
			ctx.response.sendRedirect(fw);
		else
			ctx.response.sendMessage(blocked ? ConfThrottle.throttle_blocked_message : ConfThrottle.throttle_rejected_message);
		return REJECT;
	}

	public static void endHttpTx(TraceContext ctx, Throwable thr) {
		if (TraceContext.isNullOrClosed(ctx))
			return;
		// The status is read before the transaction ends, so the record and the request log carry
		// it.
		if (ctx.response != null)
			ctx.status = ctx.response.getStatus();
		// REJECT is not unwrapped, so the identity test against REJECT when sending the profile
		// still sees it.
		if (thr != null && thr != REJECT)
			thr = ExceptionUnwrapper.represent(thr);
		if (ctx.reqlog != null) {
			ctx.reqlog.resp_header_key = ReqLogConf.reqlog_resp_header;
			ctx.reqlog.resp_header_value = reqlogValues(ctx.reqlog.resp_header_key, 3, ctx.request, ctx.response);
		}
		PluginHttpServiceEnd.process(ctx, ctx.request, ctx.response);
		boolean reqlog = ReqLogConf.reqlog_enabled && (ReqLogConf.reqlog_file_enabled || ReqLogConf.reqlog_logsink_enabled);
		// The context is not reset here when a request-log thread will read it later.
		_serviceEndRealTx(ctx, null, thr, !reqlog);
		if (reqlog) {
			// The request-log threads write their line and then reset the context themselves.
			if (ReqLogConf.reqlog_file_enabled)
				ReqLogThread.getInstance().add(ctx);
			else
				ReqLogSinkThread.getInstance().add(ctx);
		}
	}
}

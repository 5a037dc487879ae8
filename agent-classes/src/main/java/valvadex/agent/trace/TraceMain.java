/*
 * Static entry points that instrumented application code calls to open, annotate and close traces
 * on the current thread. HTTP requests go to a javax or a jakarta tracer, each built on first use
 * from the request's class loader under one shared lock, and then to TxTrace; service and
 * background hooks pass straight to TxTrace or TxTraceBackground, and the end hooks log failures
 * instead of rethrowing. Method hooks push a MethodStepX onto the thread's TraceContext profile
 * and return a LocalContext, which must be handed back to endMethod so the step is timed and
 * popped. The other hooks look up the thread's context to add message steps, rename the service,
 * record exceptions, or set user, login and custom trace ids.
 */
package valvadex.agent.trace;

import javax.sql.DataSource;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.trace.TxTraceBackground;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.plugin.PluginTraceHelperEnd;
import valvadex.agent.plugin.PluginTraceHelperStart;
import valvadex.agent.proxy.HttpCtx;
import valvadex.agent.proxy.HttpJakartaFactory;
import valvadex.agent.proxy.HttpTraceFactory;
import valvadex.agent.proxy.IHttpTrace;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.util.AnsiPrint;
import valvadex.util.CastUtil;
import valvadex.util.HashUtil;
import valvadex.util.ObjectUtil;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

/**
 * 실제 라이브 시스템의 JVM 에 바이트 코드를 조작하여 서비스 트레이스를 설치할때 이 클래스로 연결된다.
 */
public class TraceMain {

	/**
	 * Tracer for javax servlet requests, created by startHttp on first use and reused for every
	 * later javax request.
	 */
	private static IHttpTrace http = null;
	private static IHttpTrace jakarta = null;
	static long last_log;

	/**
	 * Catches every Throwable, so a tracing failure does not reach the instrumented servlet; the
	 * caller receives null instead of a context.
	 */
	public static Object startHttpService(Object req, Object res) {
		try {
			return startHttp(req, res);
		} catch (Throwable t) {
			Logger.println("A118", 10, "fail to deploy ", t);
			return null;
		}
	}

	public static Object startHttpFilter(Object req, Object res) {
		try {
			return startHttp(req, res);
		} catch (Throwable t) {
			Logger.println("A119", 10, "fail to deploy ", t);
			return null;
		}
	}

	public static Object reject(Object ctx) {
		return TxTrace.reject((TraceContext) ctx);
	}

	/**
	 * Guards the double-checked creation of both the http and the jakarta tracer.
	 */
	private static Object lock = new Object();

	/**
	 * Jakarta detection runs first, so trace_javax_servlet_enabled has no effect on jakarta
	 * requests.
	 */
	private static Object startHttp(Object req, Object res) {
		if (isJakarta(req.getClass())) {
			return startJakarta(req, res);
		}

		if (!ConfTrace.trace_javax_servlet_enabled) {
			return null;
		}

		if (http == null) {
			synchronized (lock) {
				if (http == null) {
					// Built from the class loader of the first javax request seen.
					http = HttpTraceFactory.create(req.getClass().getClassLoader());
				}
			}
		}

		// A null HttpCtx means the pair could not be wrapped, and no transaction is started.
		HttpCtx hc = http.wrap(req, res);

		if (hc != null) {
			return TxTrace.startHttpTx(hc.request, hc.response);
		} else {
			return null;
		}

	}

	/** A jakarta request (Tomcat 10+) goes to the second tracer, from the jakarta inner jar. */
	private static Object startJakarta(Object req, Object res) {
		// Same lazy creation and wrapping as startHttp, gated by its own flag.
		if (!ConfTrace.trace_jakarta_servlet_enabled) {
			return null;
		}
		if (jakarta == null) {
			synchronized (lock) {
				if (jakarta == null) {
					jakarta = HttpJakartaFactory.create(req.getClass().getClassLoader());
				}
			}
		}
		HttpCtx hc = jakarta.wrap(req, res);
		return hc == null ? null : TxTrace.startHttpTx(hc.request, hc.response);
	}

	/** Whether the class (or a super class) implements jakarta.servlet.http.HttpServletRequest. */
	static boolean isJakarta(Class c) {
		// Walks up the superclass chain and checks each class's interfaces, including inherited
		// super-interfaces through the overload below; matching by name needs no reference to the
		// jakarta class itself.
		for (; c != null; c = c.getSuperclass()) {
			if (isJakarta(c.getInterfaces()))
				return true;
		}
		return false;
	}

	/**
	 * Depth-first over the interface hierarchy, returning on the first match; an empty array
	 * yields false.
	 */
	private static boolean isJakarta(Class[] interfaces) {
		for (int i = 0; i < interfaces.length; i++) {
			if ("jakarta.servlet.http.HttpServletRequest".equals(interfaces[i].getName()) || isJakarta(interfaces[i].getInterfaces()))
				return true;
		}
		return false;
	}

	/**
	 * stat must be the object returned by startHttpService or startHttpFilter; a failure in
	 * endHttpTx is only logged.
	 */
	public static void endHttpService(Object stat, Throwable thro) {
		try {
			TxTrace.endHttpTx((TraceContext) stat, thro);
		} catch (Throwable t) {
			Logger.println("TraceMain", 10, "endHttpService", t);
		}
	}

	/**
	 * Unlike the end hooks, any exception from startTx reaches the caller.
	 */
	public static Object startService(String name, String className, String methodName, String methodDesc, Object _this,
			Object[] arg) {

		return TxTrace.startTx(name, className, methodName, methodDesc, _this, arg);

	}

	public static void endService(Object stat, Object returnValue, Throwable th) {

		try {
			TxTrace.endTx((TraceContext) stat, returnValue, th);
		} catch (Throwable t) {
			Logger.println("TraceMain", 10, "endService", t);
		}
	}

	public static Object startServiceBackground(String name, String className, String methodName, String methodDesc,
			Object _this, Object[] arg) {
		return TxTraceBackground.startTx(name, className, methodName, methodDesc, _this, arg);

	}

	public static void endServiceBackground(Object stat, Object returnValue, Throwable th) {
		try {
			TxTraceBackground.endTx((TraceContext) stat, returnValue, th);
		} catch (Throwable t) {
			Logger.println("TraceMain", 10, "endServiceBackground", t);
		}
	}

	private static Configure conf = Configure.getInstance();

	/**
	 * With no context on the thread, either starts an automatic transaction named after the method
	 * or returns null, which endMethod then ignores. With a context, pushes a step whose times are
	 * relative to the transaction start.
	 */
	public static Object startMethod(int hash, String classMethod) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			if (conf.trace_auto_transaction_enabled) {
				ctx = (TraceContext) startService(classMethod, "none", "none", "none", null, null);
				if (ctx != null && conf.trace_auto_transaction_backstack_enabled) {
					// The captured call stack is stored in AutoServiceStartAnalyzer under the
					// method name and added to the profile as a TRANSACTION BACKSTACK message.
					String stack = ThreadUtil.getStackTrace(Thread.currentThread().getStackTrace(), 2);
					AutoServiceStartAnalyzer.put(classMethod, stack);
					MessageStep m = new MessageStep();
					m.hash = HashUtil.hash("TRANSACTION BACKSTACK");
					DataTextAgent.MESSAGE.add(m.hash, "TRANSACTION BACKSTACK");
					m.desc = stack;
					ctx.profile.add(m);
				}
				// The service flag makes endMethod end the whole transaction through endService
				// rather than pop a step.
				LocalContext lctx = new LocalContext(ctx, null);
				lctx.service = true;
				return lctx;
			}
			return null;
		}

		DataTextAgent.METHOD.add(hash, classMethod);

		MethodStepX p = new MethodStepX();
		p.start_time = ctx.getElapsedTime();
		p.hash = hash;

		if (ConfTrace.trace_method_resource_enabled) {
			// CPU and allocation are stored as offsets from the transaction's starting values,
			// narrowed to int.
			p.start_cpu = (int) (SysJMX.getThreadCPU(ctx.thread.getId()) - ctx.start_cpu);
			if (conf.trace_malloc_step_enabled) {
				p.start_mem = (int) (SysJMX.getThreadAllocBytes(ctx.thread.getId()) - ctx.start_malloc);
			}
		}
		if (ConfTrace._trace_position_method_hash != 0) {
			BuildPos.profileMethodPos(p, classMethod);
		}
		ctx.profile.push(p);

		return new LocalContext(ctx, p);

	}

	/**
	 * Variant for a caller that already holds the context: no automatic transaction and no
	 * resource or position capture, only timing.
	 */
	public static Object startMethod(TraceContext ctx, int hash, String classMethod) {
		if (ctx == null) {
			return null;
		}
		DataTextAgent.METHOD.add(hash, classMethod);
		MethodStepX p = new MethodStepX();
		p.start_time = ctx.getElapsedTime();
		p.hash = hash;

		ctx.profile.push(p);

		return new LocalContext(ctx, p);

	}

	/**
	 * Elapsed time and the context's method totals are updated before the step is popped. Example:
	 * a step started at 120 ms and ended at 170 ms gets elapsed 50, and method_time grows by 50.
	 */
	public static void endMethod(Object localContext, Throwable thr) {
		if(localContext == null)
		{
			return;
		}
		LocalContext lctx = (LocalContext) localContext;
		if (lctx.service) {
			endService(lctx.context, null, thr);
			return;
		}
		MethodStepX step = (MethodStepX) lctx.step;
		if (step == null) {
			return;
		}
		TraceContext ctx = lctx.context;
		if (ctx == null) {
			return;
		}
		step.elapsed = ctx.getElapsedTime() - step.start_time;
		ctx.method_count++;
		ctx.method_time += step.elapsed;

		ctx.handleMethodErrorStack(thr);

		ctx.profile.pop(step);

	}

	/**
	 * Records thr on the thread's context without closing any step; a null thr or missing context
	 * is ignored.
	 */
	public static void methodError(String classMethod, Throwable thr) {
		if (thr == null) {
			return;
		}
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return;
		}
		ctx.handleMethodErrorStack(thr);
	}

	/**
	 * service_hash is recomputed with the name so the two stay consistent; a null name leaves both
	 * unchanged.
	 */
	public static void setServiceName(String name) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || name == null) {
			return;
		}
		ctx.service_name = name;
		ctx.service_hash = HashUtil.hash(name);
	}

	public static void ctxLookup(Object thisObj, Object ctx) {

		if (ctx instanceof DataSource) {
			LoadedContext.put((DataSource) ctx);
		}
	}

	/**
	 * The third argument is taken as the JSP description; fewer than three arguments, or no
	 * context, adds nothing.
	 */
	public static void jspServlet(Object[] arg) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || arg.length < 3) {
			return;
		}
		MessageStep step = new MessageStep();
		step.start_time = ctx.getElapsedTime();
		step.hash = HashUtil.hash("JSP");
		DataTextAgent.MESSAGE.add(step.hash, "JSP");
		step.desc = CastUtil.cString(arg[2]);
		ctx.profile.add(step);
	}

	public static void traceHelperStart(String className, String methodName, String methodDesc, Object thisObj, Object[] arg) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;

		PluginTraceHelperStart.process(ctx, new HookArgs(className, methodName, methodDesc, thisObj, arg));	
	}

	/**
	 * Unlike traceHelperStart, the end helpers are called even when the thread has no context,
	 * with ctx null.
	 */
	public static void traceHelperEnd(String className, String methodName, String methodDesc, Object thisObj, Object rtn) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		PluginTraceHelperEnd.process(ctx, new HookReturn(className, methodName, methodDesc, thisObj, rtn));
	}

	public static void exception(Throwable t) {
		if (t == null) {
			return;
		}
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return;
		}

		// Errors are not recorded for static-content transactions.
		if (ctx.isStaticContents == false) {
			ctx.handleEndTxErrorStack(t);
		}

	}

	/**
	 * Only the first Throwable created while the context has no error stack is recorded;
	 * hasErrorStack is set first so later creations are skipped, and an exception already on the
	 * context is kept.
	 */
	public static void create_exception(Object o) {
		if (ConfTrace.trace_create_exception_enabled) {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx == null) {
				return;
			}

			if (ctx.hasErrorStack == false) {
				if (o instanceof Throwable) {
					ctx.hasErrorStack = true;

					Throwable t = (Throwable) o;

					if (ConfTrace.trace_create_exception_stack) {
						ctx.profile(t, ConfTrace.trace_create_exception_depth);
					}

					if (ctx.exception == null) {
						ctx.exception = t;
					}
				}
			}
		}
	}

	/**
	 * The title is registered under its hash before the step is added, so the profile stores only
	 * the hash; failures while building the step are swallowed.
	 */
	public static void capArgs(String className, String methodName, String methodDesc, Object thisObj, Object[] arg) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;

		String title = "[TraceArg] " + className + "#" + methodName;
		int titleHash = HashUtil.hash(title);
		DataTextAgent.MESSAGE.add(titleHash, title);

		try {
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = titleHash;
			step.desc = toString(arg);
			ctx.profile.add(step);
		} catch (Throwable e) {
		}
	}

	/**
	 * Same pattern as capArgs, with the single return value formatted by append.
	 */
	public static void capReturn(String className, String methodName, String methodDesc, Object thisObj, Object rtn) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;

		String title = "[TraceReturn] " + className + "#" + methodName;
		int titleHash = HashUtil.hash(title);
		DataTextAgent.MESSAGE.add(titleHash, title);

		try {
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = titleHash;
			step.desc = toStringRTN(rtn);
			ctx.profile.add(step);
		} catch (Throwable e) {
		}
	}

	/**
	 * The message step depends on trace_cap_return_user_enabled, but the user id is set whenever
	 * rtnUser is non-null: its toString is hashed to 64 bits into wclientId and counted by
	 * MeterUsers.
	 */
	public static void capReturnUser(String className, String methodName, String methodDesc, Object thisObj, Object rtnUser) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return;
		}
		if (ConfTrace.trace_cap_return_user_enabled) {
			String title = "[TraceUser] " + className + "#" + methodName;
			int titleHash = HashUtil.hash(title);
			DataTextAgent.MESSAGE.add(titleHash, title);
			try {
				MessageStep step = new MessageStep();
				step.start_time = ctx.getElapsedTime();
				step.hash = titleHash;
				step.desc = toStringRTN(rtnUser);
				ctx.profile.add(step);
			} catch (Throwable e) {
			}
		}
		try {
			if (rtnUser != null) {
				ctx.wclientId = HashUtil.hash64(rtnUser.toString());
				MeterUsers.add(ctx.wclientId);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static void capThis(String className, String methodDesc, Object thisObj) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;

		String title = "[TraceThis] " + className;
		int titleHash = HashUtil.hash(title);
		DataTextAgent.MESSAGE.add(titleHash, title);

		try {
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = titleHash;
			// Unlike the other captures, the receiver is shortened with StringUtil.limiting
			// instead of append's quoting and cutting.
			step.desc = toStringTHIS(thisObj);
			ctx.profile.add(step);
		} catch (Throwable e) {
		}
	}

	/**
	 * Joins arguments with commas, each formatted by append; with no cut settings, {7, "ab", null}
	 * gives 7,'ab',null.
	 */
	private static String toString(Object[] arg) {
		StringBuilder sb = new StringBuilder();
		int max = arg.length;
		for (int i = 0; i < max; i++) {
			if (i > 0)
				sb.append(",");
			append(sb, arg[i]);
		}
		return sb.toString();
	}

	/**
	 * Numbers and null are written bare and other values quoted. cap_string_cut_first_length first
	 * drops that many leading characters when the string is longer, then cap_string_length keeps
	 * at most that many and adds " ...". With cut 3 and length 4, "abcdefghij" becomes "defghij",
	 * then 'defg ...'.
	 */
	private static void append(StringBuilder sb, Object o) {
		if (o == null || o instanceof Number) {
			sb.append(o);
			return;
		}
		String s = o.toString();
		if (conf.cap_string_cut_first_length > 0 && s.length() > 0 && s.length() > conf.cap_string_cut_first_length) {
			s = s.substring(conf.cap_string_cut_first_length);
		}
		if (conf.cap_string_length > 0 && s.length() > conf.cap_string_length) {
			sb.append("'").append(erase_ansi(s.substring(0, conf.cap_string_length))).append(" ...'");
		} else {
			sb.append("'").append(erase_ansi(s)).append("'");
		}
	}

	private static String erase_ansi(String s) {
		if (conf.cap_erase_ansi_enabled) {
			return AnsiPrint.erase(s);
		} else {
			return s;
		}
	}

	private static String toStringRTN(Object rtn) {
		StringBuilder sb = new StringBuilder();
		append(sb, rtn);
		return sb.toString();
	}

	private static String toStringTHIS(Object arg) {
		StringBuffer sb = new StringBuffer();
		sb.append(StringUtil.limiting(ObjectUtil.toString(arg), conf.cap_string_length));
		return sb.toString();
	}

	public static void log(String fullname) {
		Logger.println("MLOG", fullname);
	}

	/**
	 * Mode 0 appends the class name, 1 the method name, 2 the first string argument cut to 128
	 * characters when present, joined by '+'; other modes leave the name. In mode 1, service
	 * "/order" and method "save" give "/order+save".
	 */
	public static void startName(String className, String method, String firstString) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;
		switch (ConfHook.hook_tx_name_mode) {
		case 0:
			ctx.service_name = plus(ctx.service_name, className);
			ctx.service_hash = HashUtil.hash(ctx.service_name);
			break;
		case 1:
			ctx.service_name = plus(ctx.service_name, method);
			ctx.service_hash = HashUtil.hash(ctx.service_name);
			break;
		case 2:
			// first arg가 있을때만 변경시킨다.
			if (firstString != null && firstString.length() > 0) {
				ctx.service_name = plus(ctx.service_name, StringUtil.truncate(firstString, 128));
				ctx.service_hash = HashUtil.hash(ctx.service_name);
			}
			break;
		default:
			// do nothing
			break;
		}
	}

	private static String plus(String service_name, String append) {
		StringBuilder sb = new StringBuilder(service_name.length() + append.length() + 16);
		sb.append(service_name).append('+').append(append);
		return sb.toString();
	}

	/**
	 * Return-value naming applies only to modes 10 and above, so it never overlaps the modes
	 * startName handles.
	 */
	public static void endName(Object returnValue) {
		if (returnValue == null)
			return;
		if (ConfHook.hook_tx_name_mode >= 10) {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null) {
				ctx.service_name = plus(ctx.service_name, StringUtil.truncate(returnValue.toString(), 128));
				ctx.service_hash = HashUtil.hash(ctx.service_name);
			}
		}
	}

	/**
	 * Before the context has an mtid, the string is passed to customTrace; afterwards it is only
	 * stored as custid.
	 */
	public static void gtidArgs(String className, String method, String firstString) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;
		if (firstString != null && firstString.length() > 0) {
			if (ctx.mtid == 0) {
				ctx.customTrace(firstString);
			} else {
				ctx.custid = firstString;
			}
		}
	}

	/**
	 * Same rule as gtidArgs, using the return value cut to 128 characters.
	 */
	public static void gtidReturn(Object returnValue) {
		if (returnValue != null) {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null) {
				if (ctx.mtid == 0) {
					ctx.customTrace(StringUtil.truncate(returnValue.toString(), 128));
				} else {
					ctx.custid = StringUtil.truncate(returnValue.toString(), 128);
				}
			}
		}
	}

	public static void login(Object rtn) {
		if (rtn == null)
			return;
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;
		ctx.login = rtn.toString();
	}

}

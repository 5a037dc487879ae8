/*
 * Records an asynchronous JDK HTTP client request as an httpc step in the current transaction
 * trace. startSendAsync runs before the send: it reads the method, host, port and URI through a
 * proxy chosen by client class, normalizes the URL, pushes a step onto the context profile and
 * marks the context as busy. It returns an AsyncHttpcContext, or null when nothing is traced.
 * endSendAsync resets the thread-local injection state, clears the busy markers and hands the
 * future to the proxy for wrapping. onFutureComplete takes the same context once a status or
 * throwable is known, records errors, elapsed time and meters, then pops the step.
 */
package valvadex.agent.trace.httpc;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.proxy.IJdkHttpClient11;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.httpc.urlnorm.HttpcUrlNorm;
import valvadex.lang.http.HttpStatus;
import valvadex.lang.step.HttpcStepX;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;

public class TraceJdkHttpClient {

    /**
     * Shared configuration singleton; its flags are read on every call, so a changed setting
     * applies to the next request.
     */
    private static final Configure conf = Configure.getInstance();

    /**
     * A null result means the request is not traced; endSendAsync accepts that null and returns
     * the future unchanged.
     */
    public static Object startSendAsync(Object thisObj, Object request) {
        try {
            if (!conf.httpc_enabled) return null;
            if (!ConfTrace.trace_jdkhttpclient_enabled) return null;

            // sendAsync 내부에서 send()가 호출되는 경우 중복 측정 방지
            if (ForJdkHttpClient11.sendDepth.get() > 0) {
                if (ConfTrace.debug_jdkhttpclient_enabled)
                    Logger.println("JdkHttpClient11", "startSendAsync: inside send() depth="
                            + ForJdkHttpClient11.sendDepth.get() + " - skip");
                return null;
            }

            // Without a transaction context on this thread, the call is outside a traced
            // transaction and nothing is recorded.
            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx == null) return null;

            // 이미 다른 httpc step이 진행 중이면 skip
            if (ctx.active_httpc_hash != 0) return null;

            // Decides once per transaction whether it gets an mtid, before the step id is handed
            // on for propagation.
            setRatedMtraceKey(ctx);

            // The proxy is looked up by the concrete client class, so the request accessors match
            // that client implementation.
            IJdkHttpClient11 proxy = ForJdkHttpClient11.getProxyByClass(thisObj.getClass());
            String host = proxy.getHost(request);
            int port = proxy.getPort(request);
            String uri = proxy.getURI(request);
            String method = proxy.getMethod(request);

            if (ConfTrace.debug_jdkhttpclient_enabled)
                Logger.println("JdkHttpClient11", "startSendAsync: method=" + method + " host=" + host
                        + " port=" + port + " uri=" + uri);

            // A null URI is treated as "/". Both normalize overloads return the same string; the
            // two-argument one also sets originUrl on the temporary step.
            String normalizedUrl = uri != null ? uri : "/";
            if (ConfTrace.trace_origin_httpc_enabled) {
                HttpcStepX tmpStep = new HttpcStepX();
                normalizedUrl = HttpcUrlNorm.normalize(normalizedUrl, tmpStep);
            } else {
                normalizedUrl = HttpcUrlNorm.normalize(normalizedUrl);
            }
            // normalize returns "" for empty input, so this fallback keeps the URL text and its
            // hash non-empty.
            if (normalizedUrl == null || normalizedUrl.length() == 0) {
                normalizedUrl = "/";
            }

            HttpcStepX step = new HttpcStepX();
            step.stepId = TraceContext.getNextCallerStepId();
            step.start_time = ctx.getElapsedTime();
            step.driver = "JdkHttpClient";

            // The step stores only the hash; the text is registered in HTTPC_URL under that hash
            // so the hash can be resolved back to the URL.
            int urlHash = HashUtil.hash(normalizedUrl);
            step.url = urlHash;
            DataTextAgent.HTTPC_URL.add(urlHash, normalizedUrl);

            // With host-port mode on and a positive port, host and port are hashed together as one
            // text and the port field is zeroed, e.g. host "api" and port 8443 give "api:8443".
            // Otherwise the host is hashed alone (left unset when null) and the port is kept
            // separately.
            if (conf.httpc_hostport_enabled && port > 0) {
                String hostPort = host + ":" + port;
                step.host = HashUtil.hash(hostPort);
                DataTextAgent.HTTPC_HOST.add(step.host, hostPort);
                step.port = 0;
            } else {
                if (host != null) {
                    step.host = HashUtil.hash(host);
                    DataTextAgent.HTTPC_HOST.add(step.host, host);
                }
                step.port = port;
            }

            // onFutureComplete pops this same step object, so it stays on the profile while the
            // request is pending.
            ctx.profile.push(step);

            // A non-zero active_httpc_hash makes later startSendAsync calls on this context return
            // null until endSendAsync clears it.
            ctx.active_httpc_hash = urlHash;
            ctx.httpc_url = normalizedUrl;
            ctx.httpc_host = host;
            ctx.httpc_port = port;
            ctx.httpc_stime = step.start_time;

            // MTrace 전파를 위해 callerStepId + injectEnabled 설정
            ForJdkHttpClient11.callerStepId.set(step.stepId);
            ForJdkHttpClient11.injectEnabled.set(Boolean.TRUE);

            if (ConfTrace.debug_jdkhttpclient_enabled)
                Logger.println("JdkHttpClient11", "startSendAsync: step pushed urlHash=" + urlHash
                        + " stepId=" + step.stepId);

            // Carries the transaction context and the step to endSendAsync and to
            // onFutureComplete.
            return new AsyncHttpcContext(ctx, step);
        } catch (Throwable e) {
            // Any failure falls back to an untraced send by returning null.
            Logger.println("JdkHttpClient11", 10, "startSendAsync error: " + e, e);
            return null;
        }
    }

    /**
     * Returns the future the caller should use: the proxy's wrapped future when traced, otherwise
     * the original one.
     */
    public static Object endSendAsync(Object asyncCtxObj, Object future, Object thisObj) {
        // finally-like: TLS 여기서 반드시 정리
        ForJdkHttpClient11.injectEnabled.set(Boolean.FALSE);
        ForJdkHttpClient11.callerStepId.set(0L);

        // A null context means startSendAsync skipped the request or failed; a null future has
        // nothing to wrap.
        if (asyncCtxObj == null || future == null) return future;

        try {
            AsyncHttpcContext asyncCtx = (AsyncHttpcContext) asyncCtxObj;
            if (ConfTrace.debug_jdkhttpclient_enabled)
                Logger.println("JdkHttpClient11", "endSendAsync: stepId=" + asyncCtx.step.stepId);

            // The busy markers are cleared here, before the response arrives, so another request
            // in this transaction can open its own step. This step stays on the profile until
            // onFutureComplete pops it.
            asyncCtx.txContext.active_httpc_hash = 0;
            asyncCtx.txContext.httpc_url = null;
            asyncCtx.txContext.httpc_host = null;
            asyncCtx.txContext.httpc_port = 0;
            asyncCtx.txContext.httpc_stime = 0;

            IJdkHttpClient11 proxy = ForJdkHttpClient11.getProxyByClass(thisObj.getClass());
            // asyncCtx is passed along with the future. If wrapping fails, the original future is
            // returned and the request proceeds untraced.
            return proxy.wrapFuture(future, asyncCtx);
        } catch (Throwable e) {
            Logger.println("JdkHttpClient11", 10, "endSendAsync error: " + e, e);
            return future;
        }
    }

    public static void onFutureComplete(Object asyncCtxObj, int status, Throwable thr) {
        if (asyncCtxObj == null) return;

        try {
            AsyncHttpcContext asyncCtx = (AsyncHttpcContext) asyncCtxObj;
            TraceContext ctx = asyncCtx.txContext;
            HttpcStepX step = asyncCtx.step;

            if (ConfTrace.debug_jdkhttpclient_enabled)
                Logger.println("JdkHttpClient11", "onFutureComplete: status=" + status
                        + " thr=" + thr + " stepId=" + step.stepId);

            step.status = status;

            // A throwable takes precedence. The status check runs only when there is no throwable
            // and httpc_status_error_enable is set.
            if (thr != null) {
                attachExceptionError(ctx, step, thr);
            } else if (conf.httpc_status_error_enable) {
                checkStatusError(ctx, step, status, null);
            }

            // Elapsed time is measured on the transaction clock and clamped at zero, e.g. a start
            // of 1200 and a current value of 1150 give 0.
            int elapsed = ctx.getElapsedTime() - step.start_time;
            if (elapsed < 0) elapsed = 0;
            step.elapsed = elapsed;

            // A slow error is attached only when no earlier error was set, e.g. with a limit of
            // 3000 an elapsed value of 4200 adds one. Each step therefore carries at most one
            // error id.
            if (step.error == 0 && step.elapsed > ConfTrace.trace_error_httpc_time_max) {
                attachSlowError(ctx, step);
            }

            // The meter and the stats receive the error flag derived from step.error being
            // non-zero.
            MeterHTTPC.getInstance().add(step.host, step.elapsed, step.error != 0);
            StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host,
                    step.port, step.elapsed, step.error != 0);

            ctx.httpc_count++;
            ctx.httpc_time += step.elapsed;

            // Popped by object reference, so steps pushed after this one do not change which step
            // is removed.
            ctx.profile.pop(step);
        } catch (Throwable e) {
            Logger.println("JdkHttpClient11", 10, "onFutureComplete error: " + e, e);
        }
    }

    /**
     * Runs once per context through mtid_build_checked. When no mtid exists, it draws a key and
     * keeps it only if (next/100)%100 is below mtrace_rate. For example, next=1234567 gives
     * 12345%100=45, so the key is kept when the rate exceeds 45. abs covers negative keys.
     */
    private static void setRatedMtraceKey(TraceContext ctx) {
        if (ctx.mtid_build_checked == false) {
            if (ctx.mtid == 0l) {
                long next = KeyGen.next();
                if (Math.abs((next / 100) % 100) < ConfMTrace.mtrace_rate) {
                    ctx.mtid = next;
                }
            }
            ctx.mtid_build_checked = true;
        }
    }

    /**
     * Only statuses of 400 and above that are not in httpc_status_ignore count. With no reason
     * given, HttpStatus.reason is used with "" as the default, e.g. 503 gives "<reason>(status
     * 503)".
     */
    private static void checkStatusError(TraceContext ctx, HttpcStepX step, int status, String statusReason) {
        if (status < 400) return;
        if (conf.httpc_status_ignore.contains(status)) return;

        ErrorArg arg = new ErrorArg();
        arg.exception = VALVADEX_ERROR.httpc_error;
        if (statusReason == null || statusReason.length() == 0) {
            statusReason = HttpStatus.reason(status, "");
        }
        arg.message = statusReason + "(status " + status + ")";
        arg.status = status;
        arg.serviceHash = ctx.service_hash;
        arg.appendHttpc(step.url);
        // addError returns the error id, which marks the step as failed for the meters and stats.
        step.error = StatError.getInstance().addError(arg);
    }

    private static void attachExceptionError(TraceContext ctx, HttpcStepX step, Throwable thr) {
        ErrorArg arg = new ErrorArg();
        arg.exception = thr;
        arg.message = thr.getMessage();
        // step.status has already been set by onFutureComplete before this is called.
        arg.status = step.status;
        arg.setTraceCtx(ctx);
        arg.appendHttpc(step.url);
        step.error = StatError.getInstance().addError(arg);
    }

    private static void attachSlowError(TraceContext ctx, HttpcStepX step) {
        ErrorArg arg = new ErrorArg();
        arg.exception = VALVADEX_ERROR.slow_httpc;
        arg.message = VALVADEX_ERROR.slow_httpc.getMessage();
        arg.status = step.status;
        arg.setTraceCtx(ctx);
        arg.appendHttpc(step.url);
        step.error = StatError.getInstance().addError(arg);
    }
}

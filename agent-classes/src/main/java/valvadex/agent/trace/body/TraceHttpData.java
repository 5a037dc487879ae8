/*
 * Turns the body buffers and response headers held on a TraceContext into output: each commit
 * method reads its data, then optionally records a transaction step and sends a LogSinkPack tagged
 * with the data type and txid, each behind its own config flag. Commits must run before cleanup,
 * because cleanup nulls both buffer references and a later commit then returns at once. Each
 * commit method catches every Throwable and logs it at level 30 instead of throwing.
 */
package valvadex.agent.trace.body;

import java.util.Enumeration;

import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.LogSinkPack;
import valvadex.util.StringUtil;

/**
 * 수집된 Body 데이터를 step / LogSink 로 commit.
 */
public class TraceHttpData {

	/**
	 * 요청 body를 transaction step 및 LogSink로 전송.
	 */
	public static void commitRequestBody(TraceContext ctx) {
		try {
			if (ctx.requestBodyBuffer == null) {
				return;
			}
			BodyBuffer buf = ctx.requestBodyBuffer;
			// Marking the buffer complete makes any later append calls on it return without
			// writing, so the content read below is the final body.
			if (!buf.isComplete()) {
				buf.markComplete();
			}
			// getContent decodes with the charset given to the buffer, or UTF-8; an empty buffer
			// yields "", which ends the commit here with no step and no LogSink record.
			String content = buf.getContent();
			if (content == null || content.length() <= 0) {
				return;
			}

			// transaction step
			if (ConfTrace.trace_http_request_body_step_enabled) {
				String msg = content;
				// The marker goes only on the step text; the LogSink copy keeps the raw content
				// and signals truncation through the @truncated tag instead.
				if (buf.isLimitReached()) {
					msg = msg + " ...(truncated)";
				}
				valvadex.agent.api.trace.TxMessage.trace(ctx, HttpBodyConstants.STEP_REQUEST_BODY, msg);
			}

			// LogSink
			if (ConfLogSink.logsink_http_request_body_enabled) {
				// A failure while building or sending the pack is swallowed here, so the debug log
				// line below still runs.
				try {
					LogSinkPack p = new LogSinkPack();
					p.time = valvadex.util.DateUtil.currentTime();
					p.category = ConfLogSink.logsink_http_category;
					p.tags.put("http_data_type", HttpBodyConstants.TYPE_REQUEST_BODY);
					p.tags.put("@txid", String.valueOf(ctx.txid));
					if (buf.isLimitReached()) {
						p.tags.put("@truncated", "true");
					}
					p.content = content;
					valvadex.agent.data.DataPackSender.sendLogSink(p, false);
				} catch (Throwable t) {
				}
			}

			if (ConfTrace.debug_http_body_enabled) {
				valvadex.agent.Logger.println("HttpBody",
						"commitRequestBody txid=" + ctx.txid + " length=" + content.length());
			}
		} catch (Throwable t) {
			valvadex.agent.Logger.println("HttpBody", 30, "commitRequestBody error " + t);
		}
	}

	/**
	 * 응답 body를 transaction step 및 LogSink로 전송.
	 */
	public static void commitResponseBody(TraceContext ctx) {
		try {
			if (ctx.responseBodyBuffer == null) {
				return;
			}
			BodyBuffer buf = ctx.responseBodyBuffer;
			// Same sequence as the request commit, reading responseBodyBuffer and the response
			// flags.
			if (!buf.isComplete()) {
				buf.markComplete();
			}
			String content = buf.getContent();
			if (content == null || content.length() <= 0) {
				return;
			}

			// transaction step
			if (ConfTrace.trace_http_response_body_step_enabled) {
				String msg = content;
				if (buf.isLimitReached()) {
					msg = msg + " ...(truncated)";
				}
				valvadex.agent.api.trace.TxMessage.trace(ctx, HttpBodyConstants.STEP_RESPONSE_BODY, msg);
			}

			// LogSink
			if (ConfLogSink.logsink_http_response_body_enabled) {
				try {
					LogSinkPack p = new LogSinkPack();
					p.time = valvadex.util.DateUtil.currentTime();
					p.category = ConfLogSink.logsink_http_category;
					p.tags.put("http_data_type", HttpBodyConstants.TYPE_RESPONSE_BODY);
					p.tags.put("@txid", String.valueOf(ctx.txid));
					if (buf.isLimitReached()) {
						p.tags.put("@truncated", "true");
					}
					p.content = content;
					valvadex.agent.data.DataPackSender.sendLogSink(p, false);
				} catch (Throwable t) {
				}
			}

			if (ConfTrace.debug_http_body_enabled) {
				valvadex.agent.Logger.println("HttpBody",
						"commitResponseBody txid=" + ctx.txid + " length=" + content.length());
			}
		} catch (Throwable t) {
			valvadex.agent.Logger.println("HttpBody", 30, "commitResponseBody error " + t);
		}
	}

	/**
	 * TraceContext 해제. body buffer 참조 제거 및 responseOutputWrapped 초기화.
	 */
	public static void cleanup(TraceContext ctx) {
		// Only drops references and resets the wrap flag; buffers are not marked complete, and
		// anything already committed is unaffected.
		ctx.requestBodyBuffer = null;
		ctx.responseBodyBuffer = null;
		ctx.responseOutputWrapped = false;
	}

	/**
	 * 응답 헤더를 transaction step 및 LogSink로 전송.
	 * ResponseHeaders 인터페이스의 getResponseHeaderNames() 활용.
	 */
	public static void commitResponseHeaders(TraceContext ctx) {
		try {
			// The debug flag is part of this guard, so with only debugging on the header text is
			// still built and its length logged.
			if (!ConfTrace.trace_http_response_header_step_enabled && !ConfLogSink.logsink_http_response_header_enabled && !ConfTrace.debug_http_body_enabled) {
				return;
			}

			// Header names are available only when the response object implements ResponseHeaders;
			// other responses produce nothing.
			if (!(ctx.response instanceof valvadex.agent.api.trace.ResponseHeaders)) {
				return;
			}

			Enumeration names = ((valvadex.agent.api.trace.ResponseHeaders) ctx.response).getResponseHeaderNames();
			if (names == null) {
				return;
			}

			StringBuilder sb = new StringBuilder();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				String value = ctx.response.getHeader(name);
				// Each header becomes one "name=value" line, with the value passed through
				// StringUtil.limiting at 1024; headers Content-Type: text/html and X-Id: 7 give
				// "Content-Type=text/html\nX-Id=7\n".
				sb.append(name).append("=").append(StringUtil.limiting(value, 1024)).append("\n");
			}

			// An empty enumeration leaves sb empty, and the method returns without a step or pack.
			if (sb.length() == 0) {
				return;
			}
			String headerContent = sb.toString();

			// transaction step
			if (ConfTrace.trace_http_response_header_step_enabled) {
				valvadex.agent.api.trace.TxMessage.trace(ctx, HttpBodyConstants.STEP_RESPONSE_HEADERS, headerContent);
			}

			// LogSink
			if (ConfLogSink.logsink_http_response_header_enabled) {
				try {
					LogSinkPack p = new LogSinkPack();
					p.time = valvadex.util.DateUtil.currentTime();
					p.category = ConfLogSink.logsink_http_category;
					p.tags.put("http_data_type", HttpBodyConstants.TYPE_RESPONSE_HEADERS);
					p.tags.put("@txid", String.valueOf(ctx.txid));
					p.content = headerContent;
					valvadex.agent.data.DataPackSender.sendLogSink(p, false);
				} catch (Throwable t) {
				}
			}

			if (ConfTrace.debug_http_body_enabled) {
				valvadex.agent.Logger.println("HttpBody",
						"commitResponseHeaders txid=" + ctx.txid + " length=" + headerContent.length());
			}
		} catch (Throwable t) {
			valvadex.agent.Logger.println("HttpBody", 30, "commitResponseHeaders error " + t);
		}
	}
}

/*
 * These methods turn output from custom calls, logback, log4j, the Tomcat logger and
 * java.util.logging records into LineLog entries queued on the shared LogSenderThread. Each path
 * checks its own ConfLogSink enable flag and sets a category. It then lets
 * LineLogUtil.checkLogContent fill the content and gives up if that leaves content null. Before
 * queuing, addTxTag attaches identifiers from the current thread's TraceContext. send, addTraceTag
 * and logdirect expose the tagging and queuing steps separately, for callers that build LineLog
 * objects themselves.
 */
package valvadex.logsink.fw;

import java.util.logging.LogRecord;

import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.logsink.LineLog;
import valvadex.logsink.LineLogUtil;

public class LogTracer {
	/**
	 * This field is initialized when the class loads, so the first use of any method here starts
	 * the sender thread.
	 */
	static LogSenderThread sender = LogSenderThread.getInstance();

	/**
	 * custom 로그를 입력한 경우 호출되는 api
	 * @param content
	 */
	public static void logcustom(String content) {
		if (ConfLogSink.logsink_custom_enabled == false) {
			return;
		}
		if (content == null) {			
			return;
		}
		
		LineLog lineLog = new LineLog();
		lineLog.category = ConfLogSink.logsink_category_custom;
		LineLogUtil.checkLogContent(lineLog, content);
		if (lineLog.content == null) {
			return;
		}
		
		addTxTag(lineLog);
		
		sender.add(lineLog);

	}

	/**
	 * logback 로그를 수집하는 메소드
	 * @param content
	 */
	public static void logback(Object content) {
		if (ConfLogSink.logsink_logback_enabled == false) {
			return;
		}
		if (content == null) {			
			return;
		}
		
		LineLog lineLog = new LineLog();
		lineLog.category = ConfLogSink.logsink_category_logback;
		LineLogUtil.checkLogContent(lineLog, String.valueOf(content));
		if( lineLog.content == null ){
			return ;
		}
		
		addTxTag( lineLog );
		
		sender.add(lineLog);
		
	}

	/**
	 * log4j 로그를 수집하는 메소드, 받은 content 를 그대로 반환한다
	 * @param content
	 * @return
	 */
	public static StringBuilder log4j(StringBuilder content) {
		// Every path returns the same builder unchanged, so the caller's output goes on whether or
		// not the line is captured.
		if (ConfLogSink.logsink_log4j_enabled == false) {
			return content;
		}
		if (content == null) {
			return content;
		}
		LineLog lineLog = new LineLog();
		lineLog.category = ConfLogSink.logsink_category_log4j;
		LineLogUtil.checkLogContent(lineLog, content.toString());
		if( lineLog.content == null ){
			return content ;
		}
		
		addTxTag( lineLog );
		
		sender.add(lineLog);

		return content;
	}

	/**
	 * tomcat 로그를 수집하는 메소드, method 이름으로 level 을 정한다
	 * @param method
	 * @param content
	 */
	public static void tomcat(String method, Object content) {
		if (ConfLogSink.logsink_tomcat_enabled == false) {
			return;
		}
		LineLog lineLog = new LineLog();
		lineLog.category = ConfLogSink.logsink_category_tomcat;
		// String.valueOf turns a null content into the text "null", so this method makes no
		// separate null check.
		LineLogUtil.checkLogContent(lineLog, String.valueOf(content));
		if (lineLog.content == null || lineLog.content.length() <= 1) {
			return;
		}
		// Maps the logger method name to a java.util.logging level name: "warn" gives WARNING,
		// "error" or "fatal" gives SEVERE, and anything else, such as "debug", stays INFO.
		String level = "INFO";
		if ("warn".equals(method)) {
			level = "WARNING";
		} else if ("error".equals(method) || "fatal".equals(method)) {
			level = "SEVERE";
		}
		lineLog.tags.put("level", level);
		
		addTxTag( lineLog );
		
		sender.add(lineLog);
	}
	
	/**
	 * jdk java.util.logging 의 LogRecord 를 수집하는 메소드
	 * @param record
	 */
	public static void loggerUtil(LogRecord record) {
		if (ConfLogSink.logsink_logger_util_enabled == false) {
			return;
		}
		if (record == null) {
			return;
		}		
		LineLog lineLog = new LineLog();
		lineLog.category = "LogRecord";
		LineLogUtil.checkLogContent(lineLog, String.valueOf(record.getMessage()));
		
		StringBuilder sb = new StringBuilder() ; 
		Throwable ex = record.getThrown();
		if (ex != null) {
			lineLog.tags.put("exception", ex.getClass().getName());
			sb.append(ex.getClass().getName()).append(": ").append(ex.getMessage()).append("\n") ;
			StackTraceElement[] stackTraceElements = ex.getStackTrace();
			// At most 50 frames are appended: a trace of 120 frames contributes its first 50, each
			// on its own tab-indented line.
			int len = Math.min(50, stackTraceElements.length) ;
			for(int i=0; i<len; i++) {
				sb.append("\t").append(stackTraceElements[i]) ;
				sb.append("\n") ;
			}
			lineLog.content = lineLog.content +"\n"+sb.toString() ;			
		}
		
		if (lineLog.content == null || lineLog.content.length() <= 1) {
			return;
		}		
		if (record.getLevel() != null) {
			lineLog.tags.put("level", record.getLevel().getName());
		}
		if (record.getLoggerName() != null) {
			lineLog.tags.put("loggerName", record.getLoggerName());
		}
		if (record.getSourceClassName() != null) {
			lineLog.tags.put("sourceClass", record.getSourceClassName());
		}
		if (record.getSourceMethodName() != null) {
			lineLog.tags.put("sourceMethod", record.getSourceMethodName());
		}
		if (record.getResourceBundleName() != null) {
			lineLog.tags.put("resourceBundle", record.getResourceBundleName());
		}
		// Sequence number and thread id are tagged only when positive, so a zero value adds no
		// tag.
		if (record.getSequenceNumber() > 0) {
			lineLog.tags.put("sequenceNumber", record.getSequenceNumber());
		}
		if (record.getThreadID() > 0) {
			lineLog.tags.put("threadId", record.getThreadID());
		}
		
		addTxTag( lineLog );
		
		sender.add(lineLog);		
	}

	/**
	 * LineLog 를 trace 태그 없이 그대로 전송 큐에 넣는다
	 * @param lineLog
	 */
	public static void send(LineLog lineLog) {
		sender.add(lineLog);
	}
	
	/**
	 * Adds the trace fields without queuing, for callers that pass the entry to send later.
	 */
	public static void addTraceTag( LineLog lineLog ) {
		addTxTag( lineLog );
	}
	
	public static void logdirect( LineLog lineLog ) {
		addTxTag(lineLog);
		sender.add(lineLog);
	}

	private static void addTxTag( LineLog lineLog ) {
		if( lineLog == null ) return ;
		TraceContext ctx = TraceContextManager.getLocalContext() ;
		if( ctx != null ) {
			// txid, mtid and custid need only their own flag, while login and httphost also need
			// logsink_trace_enabled. Zero ids and a null or empty custid are skipped. Ids and
			// login go into fields with an @ prefix, and the host goes into tags.
			if( ConfLogSink.logsink_trace_txid_enabled && ctx.txid != 0 ) {
				lineLog.fields.put("@txid", ctx.txid);
			}
			if( ConfLogSink.logsink_trace_mtid_enabled && ctx.mtid != 0 ) {
				lineLog.fields.put("@mtid", ctx.mtid);
			}
			if( ConfLogSink.logsink_trace_custid_enabled && ctx.custid != null && ctx.custid.length() > 0) {
				lineLog.fields.put("@custid", ctx.custid);
			}
			if(ConfLogSink.logsink_trace_enabled) {
				if( ConfLogSink.logsink_trace_login_enabled && ctx.login != null  ) {
					lineLog.fields.put("@login", ctx.login);
				}
				if( ConfLogSink.logsink_trace_httphost_enabled && ctx.http_host != null  ) {
					lineLog.tags.put("httphost", ctx.http_host);
				}
			}
		}
	}

}

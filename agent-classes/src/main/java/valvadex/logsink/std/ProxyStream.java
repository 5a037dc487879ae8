/*
 * A PrintStream that keeps writing to the stream it wraps and, while enabled, also queues each
 * line of text as a LineLog carrying its category and trace fields. The overridden print and
 * println methods echo to origin first. They then feed the text to lineBuffer and turn each string
 * in the returned array into an entry. Whatever lineBuffer still holds is taken by logflush, which
 * the sender threads call when their queue gives them nothing.
 */
package valvadex.logsink.std;

import java.io.PrintStream;

import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.logsink.LineBuffer;
import valvadex.logsink.LineLog;
import valvadex.logsink.LineLogUtil;

public class ProxyStream extends PrintStream {

	/**
	 * Read on every write: when false, text still reaches origin but lineBuffer is not touched.
	 */
	boolean enabled = true;
	private final LineBuffer lineBuffer;
	protected String category;
	public final PrintStream origin;
	protected IStdSender sender ;


	/**
	 * PrintStream proxy
	 * @param category
	 * @param origin
	 * @param sender
	 */
	public ProxyStream(String category, PrintStream origin , IStdSender sender ) {
		// Passing origin to super sends writes made through PrintStream methods not overridden
		// here straight to origin.
		super(origin);
		this.origin = origin;
		this.lineBuffer = new LineBuffer();
		this.category = category;
		this.sender = sender;
	}


	public void print(String x) {
		// The echo comes before capture, so the console sees the text even if building or queuing
		// the entry throws.
		origin.print(x);
		if( enabled ){				
			String[] lines = lineBuffer
			.append(x);

			for (int i = 0; i < lines.length; i++) {
				String content = lines[i];
				// Lines of length 0 or 1 are skipped, so an empty line or a lone brace is never
				// sent.
				if( content != null && content.length() > 1 ){
					LineLog lineLog = new LineLog();
					lineLog.category = category;
					LineLogUtil.checkLogContent(lineLog, content);
					// checkLogContent can leave content null, which rejects only this line; the
					// remaining lines of the batch are still processed.
					if( lineLog.content == null ){
						continue ;
					}
					addTxTag( lineLog );
					sender.add( lineLog );
				}
			}
		}
	}

	public void println() {
		origin.println();
		if( enabled ){				
			String[] lines = lineBuffer.appendLine("");
			for (int i = 0; i < lines.length; i++) {
				String content = lines[i];
				if( content != null && content.length() > 1 ){
					LineLog lineLog = new LineLog();
					lineLog.category = category;
					LineLogUtil.checkLogContent(lineLog, content);
					if( lineLog.content == null ){
						continue ;
					}
					addTxTag( lineLog );
					sender.add( lineLog );
				}
			}
		}
	}

	public void println(String x) {
		origin.println(x);
		if( enabled ){				
			String[] lines = lineBuffer	.appendLine(x);
			for (int i = 0; i < lines.length; i++) {
				String content = lines[i];
				if( content != null && content.length() > 1 ){
					LineLog lineLog = new LineLog();
					lineLog.category = category;
					LineLogUtil.checkLogContent(lineLog, content);
					if( lineLog.content == null ){
						continue ;
					}
					addTxTag( lineLog );
					sender.add( lineLog );
				}
			}
		}
	}

	public void println(Object x) {
		origin.println(x);
		if( enabled ){				
			String[] lines = lineBuffer.appendLine(String.valueOf(x));

			for (int i = 0; i < lines.length; i++) {
				String content = lines[i];
				if( content != null && content.length() > 1 ){
					LineLog lineLog = new LineLog();
					lineLog.category = category;
					LineLogUtil.checkLogContent(lineLog, content);
					if( lineLog.content == null ){
						continue ;
					}
					addTxTag( lineLog );
					sender.add( lineLog );
				}
			}
		}
	}

	public void setEnabled( boolean enabled ){
		this.enabled = enabled ;
	}


	/**
	 * A package-private hook for the sender threads. The entry it returns carries no trace fields.
	 * It returns null when nothing was buffered or the remainder is at most one character.
	 */
	LineLog logflush() {
		String content = lineBuffer.flush();
		if( content != null && content.length() > 1 ){
			LineLog lineLog = new LineLog();
			lineLog.category = category;
			LineLogUtil.checkLogContent(lineLog, content);
			return lineLog;
		}
		return null ;
	}

	/**
	 * Follows the same rules as LogTracer.addTxTag, reading the TraceContext of the thread that is
	 * printing.
	 */
	private static void addTxTag( LineLog lineLog ) {
		if( lineLog == null ) return ;
		TraceContext ctx = TraceContextManager.getLocalContext() ;
		if( ctx != null ) {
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

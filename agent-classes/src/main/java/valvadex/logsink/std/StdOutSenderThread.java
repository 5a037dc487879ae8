/*
 * Manages capture of System.out. Its thread installs a ProxyStream in place of the current
 * System.out, then loops: it sends each queued LineLog, and when get returns null it flushes the
 * proxy's partial line. The proxy calls add from whichever thread prints, so add is the producer
 * side and run is the only consumer. Dropped entries are counted for logSelf.
 */
package valvadex.logsink.std;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.value.MapValue;
import valvadex.logsink.LineLog;
import valvadex.logsink.SenderUtil;
import valvadex.util.AnsiPrint;
import valvadex.util.RequestQueue;

public class StdOutSenderThread extends Thread implements IStdSender {
	private static StdOutSenderThread instance;

	public final static synchronized StdOutSenderThread getInstance() {
		if (instance == null) {
			instance = new StdOutSenderThread();
			instance.setName("StdOutSenderThread");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}
	
	/**
	 * Sized and resized from logsink_stdout_queue_size, the same setting StdErrSenderThread uses.
	 */
	RequestQueue<LineLog> queue = new RequestQueue<LineLog>(ConfLogSink.logsink_stdout_queue_size);
	/**
	 * Set to 500 while capture is on, so partial lines get flushed often; reset raises it to 30000
	 * when capture is off.
	 */
	long logWaitTime = 500;

	private ProxyStream stdout;


	public void run() {

		ConfObserver.add(getClass().getName(), new Runnable() {
			public void run() {
				reset(ConfLogSink.logsink_stdout_enabled);
				queue.setCapacity(ConfLogSink.logsink_stdout_queue_size);
			}
		});

		reset(ConfLogSink.logsink_stdout_enabled);

		while (true) {
			LineLog log = queue.get(logWaitTime);
			try {
				if (log != null) {
					SenderUtil.send(log);
					continue;
				}
				flush();
			} catch (Throwable e) {
			}
		}
	}

	private void flush() {
		if (stdout != null) {
			LineLog log = stdout.logflush();
			if( log != null ){
				SenderUtil.send(log);
			}
		}
	}


	/**
	 * Creates and installs the proxy at most once, wrapping whatever System.out was at that
	 * moment. Disabling only turns capture off, so the proxy stays installed and keeps echoing to
	 * the original stream.
	 */
	private void reset(boolean enabled) {

		if (enabled) {
			logWaitTime = 500;
			if (stdout == null) {
				stdout = new ProxyStream(ConfLogSink.logsink_category_stdout, System.out, this);
				System.setOut(stdout);
				Logger.println(AnsiPrint.yellow(("logsink stdout enabled")));
			}
			stdout.setEnabled(enabled);
		} else {
			logWaitTime = 30000 ;
			if (stdout != null) {
				stdout.setEnabled(enabled);
			}						
		}
	}
	
	public long queueDropped = 0 ;
	public void  add( LineLog lineLog ){
		boolean ok = queue.put(lineLog) ;
		
		if( !ok ){
			// dropped
			if(ConfLogSink.debug_logsink_dropped_enabled){
				Logger.println("StdOutSender", 10, "stdOut dropped: "+queueDropped+", queue size: "+queue.size()+", capacity: "+queue.getCapacity());
			}
			if(ConfLogSink.debug_logsink_dropped_detail_enabled ){
				StringBuffer sb = new StringBuffer();
				sb.append("[");
				sb.append(AnsiPrint.green(lineLog.category));
				sb.append("] ");
				if(lineLog.content != null) {
					// Same truncation as LogSenderThread.add: a limit of 100 keeps 98 characters.
					if( ConfLogSink.debug_logsink_limit_content_length > 2 && lineLog.content.length() > ConfLogSink.debug_logsink_limit_content_length ) {
						sb.append(lineLog.content.substring(0, ConfLogSink.debug_logsink_limit_content_length-2));
					}else {
						sb.append(lineLog.content);
					}
				}
				if(lineLog.content != null && false == lineLog.content.endsWith("\n")) {
					sb.append("\n");
				}
				Logger.write(sb.toString());
			}
			queueDropped++ ;
		}
	}
	
	static long lastDropped = 0 ;
	
	public void logSelf(CounterPack1 cp) {
		
		// Reports the cumulative drop count only when it has moved since the last call. For
		// example, with 7 drops already reported and none since, the pack is left unchanged.
		if(lastDropped == queueDropped ) {
			return ;
		}
		lastDropped = queueDropped ;
		if( cp.extra == null ) {
			cp.extra = new MapValue() ;
		}
		if(cp.extra != null ) {
			cp.extra.put("log_stdout_drop", queueDropped);			
		}
	}

	
}

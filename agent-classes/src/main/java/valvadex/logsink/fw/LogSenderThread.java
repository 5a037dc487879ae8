/*
 * Runs one background daemon thread that takes LineLog entries off a bounded queue and passes each
 * to SenderUtil.send. Producers call add from any thread. When the queue refuses an entry, the
 * entry is counted in queueDropped and can be echoed to the agent log. logSelf copies that count
 * into a counter pack only when it has changed since the last call.
 */
package valvadex.logsink.fw;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.value.MapValue;
import valvadex.logsink.LineLog;
import valvadex.logsink.SenderUtil;
import valvadex.logsink.std.IStdSender;
import valvadex.util.AnsiPrint;
import valvadex.util.RequestQueue;

public class LogSenderThread extends Thread implements IStdSender {
	private static LogSenderThread instance;

	/**
	 * The first call creates, names, marks as daemon and starts the thread. The method is
	 * synchronized, so concurrent first callers share one started instance.
	 */
	public final static synchronized LogSenderThread getInstance() {
		if (instance == null) {
			instance = new LogSenderThread();
			instance.setName("LogSenderThread");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	RequestQueue<LineLog> queue = new RequestQueue<LineLog>(ConfLogSink.logsink_pack_queue_size);

	public void run() {

		// This observer is registered from run, so only after the thread has started. Whenever it
		// runs, it reapplies the queue capacity from ConfLogSink.
		ConfObserver.add(LogSenderThread.class.getName(), new Runnable() {
			public void run() {
				queue.setCapacity(ConfLogSink.logsink_pack_queue_size);
			}
		});
		Logger.green("logsink logtracer enabled");

		while (true) {
			LineLog log = queue.get();
			try {
				// Any Throwable raised while sending is caught and ignored, so the loop goes on to
				// the next entry.
				SenderUtil.send(log);
			} catch (Throwable e) {
			}
		}
	}

	public long queueDropped = 0 ;
	public void  add( LineLog lineLog ){
		boolean ok = queue.put(lineLog) ;
		
		if( !ok ){
			// dropped
			if(ConfLogSink.debug_logsink_dropped_enabled){
				Logger.println("LogSender", 10, "linelog dropped: "+queueDropped+", queue size: "+queue.size()+", capacity: "+queue.getCapacity());
			}
			if(ConfLogSink.debug_logsink_dropped_detail_enabled ){
				StringBuffer sb = new StringBuffer();
				sb.append("[");
				sb.append(AnsiPrint.green(lineLog.category));
				sb.append("] ");
				if(lineLog.content != null) {
					// Truncation keeps limit minus 2 characters: with a limit of 100 and a
					// 150-character line, 98 characters are written.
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
		
		if(lastDropped == queueDropped ) {
			return ;
		}
		lastDropped = queueDropped ;
		if( cp.extra == null ) {
			cp.extra = new MapValue() ;
		}
		if(cp.extra != null ) {
			cp.extra.put("log_line_drop", queueDropped);			
		}
	}
	
}

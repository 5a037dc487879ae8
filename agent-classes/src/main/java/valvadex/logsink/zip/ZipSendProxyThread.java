/*
 * Batches log packs on one daemon thread before sending them. Producers enqueue with add, which
 * drops and counts the pack when the queue is full, or with addWait, which retries. The thread
 * serializes each dequeued pack into a shared byte buffer. It ships the buffer as one
 * LogSinkZipPack when the buffer passes the size limit, when the batch spans the wait limit, or
 * when the queue stays empty that long. The buffer, count and first_time are used both by the run
 * thread and by flush.
 */
package valvadex.logsink.zip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.data.DataPackSender;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.LogSinkZipPack;
import valvadex.lang.value.MapValue;
import valvadex.util.AnsiPrint;
import valvadex.util.DateUtil;
import valvadex.util.RequestQueue;
import valvadex.util.ThreadUtil;

public class ZipSendProxyThread extends Thread {
	private static ZipSendProxyThread instance;

	public static final synchronized ZipSendProxyThread getInstance() {
		if (instance == null) {
			instance = new ZipSendProxyThread();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	RequestQueue<LogSinkPack> queue = new RequestQueue<LogSinkPack>(ConfLogSink.logsink_pack_queue_size);
	public long queueDropped = 0L;

	public void add(LogSinkPack p) {
		boolean ok = queue.put(p);
		if (!ok) {
			if (ConfLogSink.debug_logsink_dropped_enabled) {
				Logger.println("ZipSendProxy", 10,
						"LogSinkPack dropped: " + queueDropped +", queue size: "+queue.size()+", capacity: "+queue.getCapacity());
			}
			if (ConfLogSink.debug_logsink_dropped_detail_enabled ) {
				StringBuffer sb = new StringBuffer();
				sb.append("[");
				sb.append(AnsiPrint.green(p.category));
				sb.append("|"+AnsiPrint.yellow(p.line));
				sb.append("] ");
				if (p.content != null) {
					// The limit applies only when it is above 2. For example, a limit of 10 cuts
					// 25 characters of content down to the first 8.
					if (ConfLogSink.debug_logsink_limit_content_length>2 && p.content.length() > ConfLogSink.debug_logsink_limit_content_length) {
						sb.append(p.content.substring(0,ConfLogSink.debug_logsink_limit_content_length-2));
					} else {
						sb.append(p.content);
					}
				}
				if (p.content != null && p.content.endsWith("\n") == false) {
					sb.append("\n");
				}
				Logger.write(sb.toString());
			}
			queueDropped++;
		}
	}

	static long lastDropped = 0L;

	public void logSelf(CounterPack1 cp) {
		// Adds the running drop count to the counter pack only when it has changed since the last
		// report.
		if (lastDropped == queueDropped) {
			return;
		}
		lastDropped = queueDropped;
		if (cp.extra == null) {
			cp.extra = new MapValue();
		}
		if (cp.extra != null) {
			cp.extra.put("logsink_pack_drop", queueDropped);
		}
	}

	public void addWait(LogSinkPack p, long waitTimeForFull) {
		boolean ok = queue.put(p);
		if (!ok) {
			// With no wait time, the pack is simply not queued and is not counted as dropped.
			if (waitTimeForFull > 0) {
				while (queue.put(p) == false) {
					ThreadUtil.sleep(waitTimeForFull);
				}
			}
		}
	}

	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	int packCount = 0;
	long first_time;

	@Override
	public void run() {
		while (true) {
			// Returns null after logsink_max_wait_time with no pack, which triggers sending a
			// partial batch.
			LogSinkPack p = queue.get(ConfLogSink.logsink_max_wait_time);
			// Any error is ignored so the loop keeps running.
			try {
				if (p != null) {
					append(p);
				} else {
					sendAndClear();
				}
			} catch (Throwable e) {

			}
		}
	}

	private void append(AbstractPack p) throws IOException {
		buffer.write(DataOutputX.toBytes(p));
		packCount++;
		// The first pack sets the batch start time, and a single pack that already exceeds the
		// size limit is sent on its own.
		if (first_time == 0L) {
			first_time = p.time;
			if (buffer.size() >= ConfLogSink.logsink_max_buffer_size) {
				sendAndClear();
			}
		} else {
			// The time span uses pack timestamps. For example, with a 2000 ms limit, a pack
			// stamped 2000 ms after the first one closes the batch.
			if (buffer.size() >= ConfLogSink.logsink_max_buffer_size
					|| p.time - first_time >= ConfLogSink.logsink_max_wait_time) {
				sendAndClear();
			}
		}
	}

	private void sendAndClear() {
		if (buffer.size() == 0)
			return;
		LogSinkZipPack p = new LogSinkZipPack();
		p.time = DateUtil.currentTime();
		p.reset(packCount, buffer.toByteArray(), ConfLogSink.logsink_zip_min_size);
		if (ConfLogSink.debug_logsink_zip_enabled) {
			Logger.println("logsink " + AnsiPrint.green(
					"zip status=" + p.status + " records=" + p.recordCount + " | " + buffer.size() + "=>" + p.records.length));
		}
		DataPackSender.sendLogSink(p);
		// The buffer, first_time and count are cleared only after sending, so the next pack starts
		// a fresh batch.
		buffer.reset();
		first_time = 0L;
		packCount = 0;
	}

	public void flush() {
		// Waits until the run thread has emptied the queue, then sends whatever is still buffered.
		while (queue.size() > 0) {
			ThreadUtil.sleep(10);
		}
		sendAndClear();
	}

}

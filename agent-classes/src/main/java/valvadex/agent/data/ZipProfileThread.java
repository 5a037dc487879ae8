/*
 * Batches serialized profile packs, such as those built by `ProfileVirtualTxThread`, on a single
 * daemon thread and ships each batch as a `ZipPack` through `TcpRequestMgr.addProfile`. `add` and
 * `addWait` only enqueue. `run` drains the queue with a `trace_zip_max_wait_time` timeout. It
 * appends packs to a byte buffer and sends when the buffer reaches `trace_zip_max_buffer_size`,
 * when its packs span that wait time, or when no pack arrives in time. `buffer`, `packCount` and
 * `first_time` describe the pending batch and are reset together after every send.
 */
package valvadex.agent.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.net.Sender;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.io.DataOutputX;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ZipPack;
import valvadex.util.AnsiPrint;
import valvadex.util.CompressUtil;
import valvadex.util.DateUtil;
import valvadex.util.RequestQueue;
import valvadex.util.ThreadUtil;

public class ZipProfileThread extends Thread {
	private static ZipProfileThread instance;

	/**
	 * Lazily creates and starts the one worker; `synchronized` so only one thread is ever started.
	 */
	public static final synchronized ZipProfileThread getInstance() {
		if (instance == null) {
			instance = new ZipProfileThread();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	RequestQueue<AbstractPack> queue = new RequestQueue<>(ConfTrace.trace_zip_queue_size);

	private ZipProfileThread() {

		// Lets a runtime change to `trace_zip_queue_size` resize the queue in place.
		ConfObserver.add("ZipProfileThread", new Runnable() {
			public void run() {
				queue.setCapacity(ConfTrace.trace_zip_queue_size);
			}
		});
	}

	/**
	 * When the queue is full the pack bypasses batching and goes straight to `DataPackSender`,
	 * counted in `no_zip_sent`.
	 */
	public void add(AbstractPack p) {
		boolean ok = queue.put(p);
		if (!ok) {
			DataPackSender.send(p);
			no_zip_sent++;
		}
	}

	/**
	 * Loops until `put` succeeds, sleeping `waitTimeForFull` ms between tries; with a wait of 0 or
	 * less a refused pack is neither queued nor sent.
	 */
	public void addWait(AbstractPack p, long waitTimeForFull) {
		boolean ok = queue.put(p);
		if (!ok) {
			if (waitTimeForFull > 0) {
				while (!queue.put(p)) {
					ThreadUtil.sleep(waitTimeForFull);
				}
			}
		}
	}

	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	int packCount = 0;
	/**
	 * Timestamp of the batch's first pack; 0 marks an empty batch.
	 */
	long first_time;

	public void run() {
		while (true) {
			// A null return, meaning no pack within the wait, flushes any partial batch.
			AbstractPack pack = queue.get(ConfTrace.trace_zip_max_wait_time);
			try {
				if (pack != null) {
					append(pack);
				} else {
					sendAndClear();
				}
			} catch (Throwable t) {

			}

		}

	}

	private void append(AbstractPack p) throws IOException {
		byte[] b = DataOutputX.toBytes(p);
		// Packs of `net_send_max_bytes` or more skip the buffer and are handed to
		// `Sender.handleOverflow`.
		if (b.length < conf.net_send_max_bytes) {
			// buffer must have one whole pack
			buffer.write(b);
			packCount++;

			if (first_time == 0) {
				first_time = p.time;
				if (buffer.size() >= ConfTrace.trace_zip_max_buffer_size) {
					sendAndClear();
				}
			} else if (buffer.size() >= ConfTrace.trace_zip_max_buffer_size || (p.time-first_time)>= ConfTrace.trace_zip_max_wait_time) {
				sendAndClear();
			}

		} else {
			Sender.handleOverflow(p, b.length);
		}

	}

	SecurityMaster secuMaster = SecurityMaster.getInstance();
	Configure conf = Configure.getInstance();
	long last_log;
	long zip_sent = 0;
	long no_zip_sent = 0;

	private void sendAndClear() {
		if (buffer.size() == 0)
			return;

		ZipPack p = new ZipPack();
		p.time = DateUtil.currentTime();
		p.recordCount = packCount;
		p.records = (buffer.toByteArray());
		// Compressing first means the logged lengths compare raw buffer size with the bytes sent.
		doZip(p);
		// log

		if (ConfTrace.debug_trace_zip_enabled) {
			if (ConfTrace.debug_trace_zip_interval <= 0) {
				// Interval 0 or less: every send prints its status, record count, raw size, sent
				// size and queue length.
				Logger.println("PROFILE " + AnsiPrint.green(" status=" + p.status + " records=" + p.recordCount + " | " + buffer.size() + "=>" + p.records.length + " queue=" + queue.size()));
			} else {
				zip_sent++;
				long now = System.currentTimeMillis();
				// Otherwise at most one line per interval, reporting how many sends happened since
				// the last line.
				if (now > last_log + ConfTrace.debug_trace_zip_interval) {
					last_log = now;
					log(p);
					zip_sent = 0;
				}
			}
		}

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		TcpRequestMgr.getInstance().addProfile(0, false, p);
		// The records were copied out by `toByteArray`, so clearing the buffer leaves the sent
		// pack intact.
		buffer.reset();
		first_time = 0;
		packCount = 0;
	}

	private void log(ZipPack p) {
		StringBuilder sb = new StringBuilder();
		// ANSI escape that turns the line green; the sequence appended at the end restores the
		// default colour.
		sb.append("PROFILE ").append("\u001b[32m");
		sb.append("zip_sent=").append(zip_sent);
		sb.append(" records=").append(p.recordCount);
		sb.append(" | ").append(buffer.size()).append("=>").append(p.records.length);
		sb.append(" queue=").append(queue.size());
		if (no_zip_sent > 0) {
			sb.append(" no_zip_sent=").append(no_zip_sent);
		}
		sb.append("\u001b[0m");
		Logger.println(sb.toString());
	}

	/**
	 * Compresses only status-0 records of at least `trace_zip_min_size` bytes and sets status to
	 * 1.
	 */
	private void doZip(ZipPack p) {
		if (p.status != 0)
			return;
		if (p.records.length < ConfTrace.trace_zip_min_size)
			return;
		p.status = 1;
		p.records = (CompressUtil.doZip(p.records));
	}

	/**
	 * Waits, checking every 10 ms, for the queue to empty, then sends the pending batch on the
	 * caller's thread.
	 */
	public void flush() {
		while (queue.size() > 0) {
			ThreadUtil.sleep(10);
		}
		sendAndClear();
	}

}

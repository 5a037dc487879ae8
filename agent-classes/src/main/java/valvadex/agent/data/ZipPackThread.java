/*
 * Batches serialized packs into one buffer on a single daemon thread and sends each batch as a
 * `ZipPack` through `TcpRequestMgr`, compressing it when large enough. `add` and `addWait` only
 * enqueue. `run` alone drains the queue, appending each pack and sending when the buffer reaches
 * `trace_zip_max_buffer_size` or spans `trace_zip_max_wait2_time`. `run` also sends whatever is
 * buffered when no pack arrives within that wait. `buffer`, `packCount` and `first_time` form the
 * pending batch and are cleared together after each send.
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
import valvadex.lang.slog.SLog;
import valvadex.util.CompressUtil;
import valvadex.util.DateUtil;
import valvadex.util.RequestQueue;
import valvadex.util.ThreadUtil;

public class ZipPackThread extends Thread {
	private static ZipPackThread instance;

	public static final synchronized ZipPackThread getInstance() {
		if (instance == null) {
			instance = new ZipPackThread();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	RequestQueue<AbstractPack> queue = new RequestQueue<>(ConfTrace.trace_zip_queue_size);

	private ZipPackThread() {

		ConfObserver.add("ZipPackThread", new Runnable() {
			public void run() {
				queue.setCapacity(ConfTrace.trace_zip_queue_size);
			}
		});
	}

	/**
	 * A pack the queue refuses is sent at once, unbatched, through `DataPackSender` and counted in
	 * `no_zip_sent`.
	 */
	public void add(AbstractPack p) {
		boolean ok = queue.put(p);
		if (!ok) {
			DataPackSender.send(p);
			no_zip_sent++;
		}
	}

	/**
	 * Retries every `waitTimeForFull` ms until the queue accepts; with a zero or negative wait a
	 * refused pack is neither queued nor sent.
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
	 * Time of the first pack in the current batch; 0 means the batch is empty.
	 */
	long first_time;

	public void run() {
		while (true) {
			// A null result means nothing arrived within the wait, which sends any partial batch.
			AbstractPack pack = queue.get(ConfTrace.trace_zip_max_wait2_time);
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
		// A pack at or above `net_send_max_bytes` is never buffered and goes to
		// `Sender.handleOverflow` instead.
		if (b.length < conf.net_send_max_bytes) {
			// buffer must have one whole pack
			buffer.write(b);
			packCount++;

			if (first_time == 0) {
				first_time = p.time;
				if (buffer.size() >= ConfTrace.trace_zip_max_buffer_size) {
					sendAndClear();
				}
			} else if (buffer.size() >= ConfTrace.trace_zip_max_buffer_size || (p.time - first_time) >= ConfTrace.trace_zip_max_wait2_time) {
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
		// Compression runs before logging, so the log shows the length actually sent.
		doZip(p);
		// log

		if (ConfTrace.debug_trace_zip_enabled) {
			// With an interval of 0 or less every send is logged; otherwise sends are counted and
			// logged at most once per interval.
			if (ConfTrace.debug_trace_zip_interval <= 0) {
				log(p);
			} else {
				zip_sent++;
				long now = System.currentTimeMillis();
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
		TcpRequestMgr.getInstance().add(0, false, p);
		// `toByteArray` returned a copy, so resetting does not alter the records already handed
		// off.
		buffer.reset();
		first_time = 0;
		packCount = 0;
	}

	private void log(ZipPack p) {
		SLog sb = new SLog();
		sb.a("title", "ZipPackSend");
		sb.a("zip_sent", zip_sent);
		sb.a("rec-cnt", p.recordCount);
		sb.a("buffer", buffer.size());
		sb.a("rec-len", p.records.length);
		sb.a("status", p.status);
		sb.a("queue", queue.size());
		if (no_zip_sent > 0) {
			sb.a("no_zip_sent", no_zip_sent);
		}
		Logger.println(sb.green());

	}

	/**
	 * Compresses only records still at status 0 and at least `trace_zip_min_size` bytes long,
	 * marking them status 1.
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
	 * Polls every 10 ms until the queue is empty, then sends the remaining batch from the caller's
	 * thread.
	 */
	public void flush() {
		while (queue.size() > 0) {
			ThreadUtil.sleep(10);
		}
		sendAndClear();
	}

}

/*
 * Background daemon that batches hash-to-text records into TextPacks for DataPackSender, plus
 * per-type HashedData sets so each hash's text is queued once per reset period. Producers call
 * HashedData.add or the static helpers, which enqueue into a bounded RequestQueue. run drains the
 * queue and flushes when about 100 KB of text is buffered, after 5 s of waiting while connected,
 * or on a reset. A reset happens on each hour change or a text_reset change; it clears every sent
 * set and runs the registered reset callbacks, so texts are queued again.
 */
package valvadex.agent.data;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.net.TcpSession;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.TextPack;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLinkedSet;
import valvadex.util.RequestQueue;
import valvadex.util.StringKeyLinkedMap;

public class DataTextAgent extends Thread {

	private static DataTextAgent instance;

	/**
	 * Synchronized lazy creation, so concurrent first callers start a single daemon thread.
	 */
	public synchronized static DataTextAgent getInstance() {
		if (instance == null) {
			instance = new DataTextAgent();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	final Configure conf = Configure.getInstance();

	/**
	 * Field initializers run before this body, so the queue already exists; its capacity is taken
	 * from config now and again on every configuration change.
	 */
	public DataTextAgent() {
		queue.setCapacity(conf.text_queue_size);
		ConfObserver.add("DataTextAgent", new Runnable() {
			public void run() {
				queue.setCapacity(conf.text_queue_size);
			}
		});
	}

	private RequestQueue<TextPack.TextRec> queue = new RequestQueue<TextPack.TextRec>(200);
	long last_log;

	/**
	 * put returns false when the queue is full and the record is lost; the overflow warning is
	 * logged at most once per 10 s.
	 */
	public void add(byte type, int hash, String text) {
		boolean ok = queue.put(new TextPack.TextRec(type, hash, text));
		if (ok == false) {
			long now = System.currentTimeMillis();
			if (now - last_log >= 10000) {
				last_log = now;
				Logger.println("Overflow text-queue size=" + queue.size() + ", please increase \"conf.text_queue_size\"");
			}
		}
	}

	/**
	 * The SQL-parameter variant ignores a failed put and logs nothing.
	 */
	public void add(byte type, int hash, int cipher, byte[] data1, byte[] data2) {
		queue.put(new TextPack.TextRec(type, hash, new TextPack.SqlParam(cipher, data1, data2)));
	}

	TextPack bufferPack = new TextPack();
	int bufferedLength = 0;
	/**
	 * 102,400 characters of buffered text triggers an immediate send.
	 */
	final static int BUFFERED_MAX = 1024 * 100;

	/**
	 * Clearing the sent sets makes every text eligible to be queued again; the callbacks in resets
	 * then let other components reset themselves.
	 */
	public void reset() {
		Enumeration<HashedData> e1 = hashedDataTable.values();
		while (e1.hasMoreElements()) {
			HashedData h = e1.nextElement();
			h.sent.clear();
		}
		Enumeration<Runnable> en = resets.values();
		while (en.hasMoreElements()) {
			Runnable r = en.nextElement();
			r.run();
		}
	}

	/**
	 * Millis to whole hours since the epoch; for example, 7,200,000 ms gives 2, so the value
	 * changes once per hour.
	 */
	private long getHourUnit(long now) {
		return now / (1000 * 60 * 60);
	}

	public void run() {
		Configure conf = Configure.getInstance();
		int text_reset = conf.text_reset;
		long last_reset_timeunit = getHourUnit(DateUtil.now());
		for (;;) {
			// The one-second timeout lets the timing and reset checks run even when nothing is
			// queued.
			TextPack.TextRec r = queue.get(1000);
			try {
				if (r != null) {
					bufferPack.records.add(r);
					bufferedLength += r.text.length();
					if (bufferedLength >= BUFFERED_MAX) {
						send();
					}
				}
				long now = DateUtil.now();
				// While no connection has been made or the buffer is empty, last_sent keeps moving
				// forward, so the 5 s timer only counts time that data has waited. For example,
				// data pending since 9,000 ms is sent at 14,000 ms.
				if (TcpSession.last_connected_time <= 0 || bufferedLength <= 0) {
					last_sent = now;
				} else if (now - last_sent >= 5000) {
					send();
				}
				long today_reset_timeunit = getHourUnit(now);
				// The pending buffer is flushed before reset, so texts already buffered are sent
				// before their hashes are forgotten.
				if (last_reset_timeunit != today_reset_timeunit
						|| text_reset != conf.text_reset) {
					last_reset_timeunit = today_reset_timeunit;
					text_reset = conf.text_reset;
					if (bufferedLength > 0) {
						send();
					}
					reset();
				}
			} catch (Throwable e) {
				// Errors are recorded in a system property and the loop keeps running.
				System.setProperty("valvadex.error.text", DateUtil.timestamp() + " " + e);
			}
		}
	}

	long last_sent = DateUtil.now();

	/**
	 * Compression is used only when enabled and at least 1024 characters are buffered; a fresh
	 * pack stamped with the current time replaces the sent one.
	 */
	private void send() {
		last_sent = DateUtil.now();
		if (conf.text_zip_enabled && bufferedLength >= 1024) {
			DataPackSender.sentZip(bufferPack);
		} else {
			DataPackSender.sent(bufferPack);
		}
		bufferPack = new TextPack();
		bufferPack.time = DateUtil.currentTime();
		bufferedLength = 0;
	}

	/**
	 * Filled by the HashedData constructor and keyed by type byte; append silently ignores types
	 * that have no entry.
	 */
	private static IntKeyLinkedMap<HashedData> hashedDataTable = new IntKeyLinkedMap<HashedData>();

	public static void append(byte type, int hash, String m) {

		HashedData hd = hashedDataTable.get(type);
		if (hd != null) {
			hd.add(hash, m);
		}
	}

	/**
	 * Each instance registers itself under its type byte; the second argument is the maximum size
	 * of its sent-hash set.
	 */
	public static HashedData DBC = new HashedData((byte) 3, 1000);
	public static HashedData METHOD = new HashedData((byte) 6, 5000);
	public static HashedData HTTPC_URL = new HashedData((byte) 4, 2000);
	public static HashedData HTTPC_HOST = new HashedData((byte) 10, 2000);
	public static HashedData ERROR = new HashedData((byte) 5, 1000);
	public static HashedData SERVICE = new HashedData((byte) 1, 10000);
	public static HashedData SQL = new HashedData((byte) 2, 2000);
	public static HashedData STACK = new HashedData((byte) 7, 20000);
	public static HashedData MESSAGE = new HashedData((byte) 11, 2000);
	public static HashedData USERAGENT = new HashedData((byte) 9, 1000);
	public static HashedData REFERER = new HashedData((byte) 8, 1000);
	public static HashedData LOGIN = new HashedData((byte) 18, 1000);
	public static HashedData SQL_PARAM = new HashedData((byte) 19, 1000);
	public static HashedData HTTP_DOMAIN = new HashedData((byte) 20, 1000);
	public static HashedData MTRACE_SPEC = new HashedData((byte) 53, 1000);
	public static HashedData MTRACE_CALLER_URL = new HashedData((byte) 54, 2000);
	public static HashedData NET_DISPLAY = new HashedData((byte) 48, 500);
	public static HashedData SPLIT_HTTP_HEADER = new HashedData((byte) 70, 2000);

	public static class HashedData {
		private byte type;
		private final IntLinkedSet sent;

		public HashedData(byte type, int max) {
			this.type = type;
			this.sent = new IntLinkedSet().setMax(max);
			hashedDataTable.put(type, this);
		}

		/**
		 * Returns true only when the hash was new and its text was queued.
		 */
		public boolean add(int hash, String text) {
			if (sent.contains(hash) == false) {
				sent.put(hash);
				DataTextAgent.getInstance().add(type, hash, text);
				return true;
			}
			return false;
		}

		public boolean addOk(int hash, String text) {
			if (sent.contains(hash) == false) {
				sent.put(hash);
				DataTextAgent.getInstance().add(type, hash, text);
				return true;
			}
			return false;
		}

		public void add(int hash, StackTraceElement text) {
			if (sent.contains(hash) == false) {
				sent.put(hash);
				DataTextAgent.getInstance().add(type, hash, text.toString());
			}
		}

		public boolean addOk(int hash, StackTraceElement text) {
			if (sent.contains(hash) == false) {
				sent.put(hash);
				DataTextAgent.getInstance().add(type, hash, text.toString());
				return true;
			}
			return false;
		}

		public void add(int hash, int cipher, byte[] data1, byte[] data2) {
			if (sent.contains(hash) == false) {
				sent.put(hash);
				DataTextAgent.getInstance().add(type, hash, cipher, data1, data2);
			}
		}

	}

	public static void addMethod(int fullname_hash, String fullname) {
		METHOD.add(fullname_hash, fullname);

	}

	public static void sendMethodAfterBoot() {
	}

	/**
	 * Bypasses every dedupe set: the text is always queued and its hash returned.
	 */
	public static int send(byte type, String text) {
		int hash = HashUtil.hash(text);
		DataTextAgent.getInstance().add(type, hash, text);
		return hash;
	}

	/**
	 * Named reset callbacks, bounded to 20 entries, all run by reset().
	 */
	public static StringKeyLinkedMap<Runnable> resets = new StringKeyLinkedMap<Runnable>().setMax(20);

	public static IntKeyLinkedMap<String> DbcUrlMap = new IntKeyLinkedMap<String>(1023, 1.0f).setMax(500);

	/**
	 * Queues the URL text once, keeps a local hash-to-URL map of up to 500 entries, and can also
	 * register the URL under the same hash in the METHOD set.
	 */
	public static void dbc(int dbc_hash, String url) {
		DataTextAgent.DBC.add(dbc_hash, url);
		DbcUrlMap.put(dbc_hash, url);
		if(Configure.getInstance().trace_dbc_hash_method_enabled) {
			DataTextAgent.METHOD.add(dbc_hash, url);
		}
	}
}

/*
 * Daemon that deduplicates texts by type string and 64-bit hash and ships them zipped in
 * HvTextPacks. Producers enqueue through add; run drains the queue and appends only pairs it has
 * not seen. A pack is flushed at 2048 characters or after 3 s without incoming records, and the
 * seen-sets are cleared at each hour change, after a flush.
 */
package valvadex.agent.data;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfTrace;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.HvTextPack;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.LongLinkedSet;
import valvadex.util.RequestQueue;
import valvadex.util.StringKeyLinkedMap;

public class HvTextSendThread extends Thread{
	
	private static HvTextSendThread instance;
	
	public static final synchronized HvTextSendThread getInstance() {
		if (instance == null) {
			instance = new HvTextSendThread();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}
	
	/**
	 * Capacity comes from trace_txsplit_queue_size and is refreshed by the observer below.
	 */
	RequestQueue<HvTextPack.Record> queue = new RequestQueue<HvTextPack.Record>(ConfTrace.trace_txsplit_queue_size);
	
	static final int LIMIT_TOTAL_TEXT_LEN = 2048;
	static final int LIMIT_TIME_WAIT = 3000;
	int pack_text_len;
	long last_send_time;
	HvTextPack pack;
	
	private HvTextSendThread(){
		ConfObserver.add( "HvTextSendThread1" , new Runnable() {
			public void run() {
				queue.setCapacity(ConfTrace.trace_txsplit_queue_size);
			}} );
	}
	
	public void add(String type, String text) {
		long hash = HashUtil.hash64(text);
		add(type, hash, text);
	}

	public void add(String type, long hash, String text) {
		queue.put(new HvTextPack.Record(type, hash, text));
	}
	
	/**
	 * intern creates a set of up to 10,000 hashes for a type on first use; at most 100 types are
	 * tracked.
	 */
	StringKeyLinkedMap<LongLinkedSet> map =
				new StringKeyLinkedMap<LongLinkedSet>() {
						protected LongLinkedSet create(String key) { 
							return new LongLinkedSet().setMax(10000); 
						} 
					}.setMax(100);

	long last_reset_check, last_reset_timeunit;
	static Configure conf = Configure.getInstance();
	public void run() {
		pack = new HvTextPack();
		pack.time = DateUtil.currentTime();
		
		for (;;) {
			try {
				HvTextPack.Record r = queue.get(1000);
				long now = DateUtil.nanoToMillis();
				if (r != null) {
				    LongLinkedSet set = map.intern(r.type);
					// The record is packed only when put returns NONE; otherwise it is discarded.
					if(set.put(r.hash)==set.NONE){
						pack_text_len += r.text.length();
						pack.add(r);
					    if (pack_text_len >= LIMIT_TOTAL_TEXT_LEN)
							send();
					}
				} else {
					// The timed flush is checked only when the poll timed out; an empty pack just
					// restarts the 3 s wait.
					if(now - last_send_time>=LIMIT_TIME_WAIT)
					{
						if (pack_text_len > 0)
							send();
						else
							last_send_time = now;
					}
				}
				// The hour check runs at most once per second, and pending text is sent before the
				// sets are cleared.
				if (now - last_reset_check > 1000) {
					last_reset_check = now;
					long today_reset_timeunit = DateUtil.getHourUnit(DateUtil.currentTime());
					if (last_reset_timeunit != today_reset_timeunit) {
						last_reset_timeunit = today_reset_timeunit;
						if (pack_text_len > 0)
							send();
						reset();
					}
				}
			} catch (Throwable e) {
			}
		}
	}

	private void reset() {
		Enumeration<LongLinkedSet> e1 = map.values();
		while (e1.hasMoreElements()) {
			e1.nextElement().clear();
		}
	}
		

	/**
	 * The counters are reset and setInfo is applied before the zipped send, then a fresh
	 * timestamped pack replaces the sent one.
	 */
	private void send() {
		this.pack_text_len = 0;
		last_send_time = DateUtil.nanoToMillis();
		DataPackSender.setInfo(this.pack);
		DataPackSender.sentZip(this.pack);
		pack = new HvTextPack();
		pack.time = DateUtil.currentTime();
	}
}

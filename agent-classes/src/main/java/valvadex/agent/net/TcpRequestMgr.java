/*
 * A lazily created singleton that owns the outgoing two-level queue and the network threads. Its
 * constructor starts one Receiver and two Senders, and resizes the queue whenever the
 * configuration changes through ConfObserver. Callers add packs to the first queue with add, or to
 * the second with addProfile. The Senders take Data items from the queue and update sendBytes and
 * sendPack, which logSelf resets each reporting cycle after adding the drop counts to a
 * CounterPack1.
 */
package valvadex.agent.net;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.RequestDoubleQueue;
import valvadex.util.ThreadUtil;

public class TcpRequestMgr {
	private static TcpRequestMgr instance;

	public static synchronized TcpRequestMgr getInstance() {
		if (instance == null) {
			instance = new TcpRequestMgr();
		}
		return instance;
	}

	static class Data {
		/**
		 * Pairs a pack with its net flag and with whether the session should flush after writing
		 * it.
		 */
		public Data(byte flag, boolean flush, AbstractPack pack) {
			this.flag = flag;
			this.pack = pack;
			this.flush = flush;
		}

		byte flag;
		AbstractPack pack;
		public boolean flush;
	}

	protected Configure conf = Configure.getInstance();

	protected RequestDoubleQueue<Data> queue = new RequestDoubleQueue<Data>(conf.net_send_queue1_size,
			conf.net_send_queue2_size);

	public long sendDropped1, sendDropped2;
	public long seq = 1;
	public long returnSeq;
	public long sendBytes;
	public long sendPack;

	public void add(int flag, boolean flush, CounterPack1 p) {
		// The counter is raised before queueing and lowered again if the queue is full, so it
		// counts only packs that were actually queued.
		CounterPack1.TRACE_WAITING_PACK_COUNT++;
		boolean ok = queue.put1(new Data((byte) flag, flush, p));
		if (ok == false) {
			CounterPack1.TRACE_WAITING_PACK_COUNT--;
			sendDropped1++;
		}
	}

	public void add(int flag, boolean flush, AbstractPack p) {
		boolean ok = queue.put1(new Data((byte) flag, flush, p));
		if (ok == false) {
			sendDropped2++;
		}
	}

	public void addProfile(int flag, boolean flush, AbstractPack p) {
		boolean ok = queue.put2(new Data((byte) flag, flush, p));
		if (ok == false) {
			if (Configure.NO_DROP_PACK) {
				// With NO_DROP_PACK set, the caller is blocked and retries every 10 ms until the
				// second queue has room, instead of losing the profile.
				while (queue.put2(new Data((byte) flag, flush, p)) == false) {
					ThreadUtil.sleep(10);
				}
			} else {
				sendDropped2++;
			}
		}
	}

	public void logSelf(CounterPack1 cp) {
		// The drop counters are cumulative and are not reset here, unlike the byte and pack
		// counters.
		cp.pack_dropped = cp.pack_dropped + sendDropped1 + sendDropped2;
		sendBytes = 0;
		sendPack = 0;
	}

	public TcpRequestMgr() {
		// The thread fields below are already built at this point, because field initialisers run
		// before the constructor body wherever they appear in the class. The thread names are set
		// after start.
		receiver.start();
		sender.start();
		sender2.start();
		receiver.setName("ValvaDex-Net-Receiver");
		sender.setName("ValvaDex-Net-Sender1");
		sender2.setName("ValvaDex-Net-Sender2");
		queue.setCapacity(conf.net_send_queue1_size, conf.net_send_queue2_size);
		ConfObserver.add("TcpRequestMgr", new Runnable() {
			public void run() {
				queue.setCapacity(conf.net_send_queue1_size, conf.net_send_queue2_size);
			}
		});
	}

	final Thread sender = new Sender();
	final Thread sender2 = new Sender();
	final Thread receiver = new Receiver();

	public int getSizeQue1() {
		return queue.size1();
	}
}

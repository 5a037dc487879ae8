/*
 * A background daemon that every 5 seconds scans the active trace contexts and raises one
 * LONG_ACTIVE_TX event naming the services whose transactions have run for at least
 * long_active_alert_limit. A positive limit enables the scan, and long_active_alert_interval
 * spaces the alerts apart. longTxSet remembers the txids already alerted, so each transaction is
 * reported once while it stays among the last 1000 remembered.
 */
package valvadex.agent.counter.meter;

import java.util.Comparator;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.pack.EventPack;
import valvadex.util.CompareUtil;
import valvadex.util.LongLinkedSet;
import valvadex.util.StringIntLinkedMap;
import valvadex.util.ThreadUtil;

public class LongtimeActiveWarning extends Thread {

	private static LongtimeActiveWarning instance = null;

	/**
	 * Synchronized so that only one thread is created and started.
	 */
	public final static synchronized LongtimeActiveWarning getInstance() {
		if (instance == null) {
			instance = new LongtimeActiveWarning();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	// 오래 수행하는 TX 로깅 중복 처리용 (1000개).
	protected LongLinkedSet longTxSet = new LongLinkedSet().setMax(1000);

	public void run() {
		while (true) {
			ThreadUtil.sleep(5000);
			// Any failure in a scan is swallowed so that the loop keeps running.
			try {
				if (conf.long_active_alert_limit > 0) {
					process();
				}
			} catch (Throwable e) {
			}
		}
	}

	Configure conf = Configure.getInstance();

	protected void process() {
		long now = System.currentTimeMillis();
		// last_alert only moves when an alert is sent, so scans that find nothing do not delay the
		// next alert.
		if (now - last_alert < conf.long_active_alert_interval)
			return;

		// Counts per service name, limited to 100 names per scan.
		StringIntLinkedMap urls = new StringIntLinkedMap().setMax(100);

		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		int n = 0;
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			if (ctx != null) {
				// TX 가 입력되고, 입력한지 N 분이 경과했는지 판단 (아직 알람 발송 안했으면 알람 발송)
				if (conf.ignore_long_active.contains(ctx.service_hash) == false && longTxSet.contains(ctx.txid) == false) {
					int elapsed = ctx.getElapsedTime();
					if (elapsed >= conf.long_active_alert_limit) {
						longTxSet.put(ctx.txid);
						urls.add(ctx.service_name, 1);
					}
				}
			}
			n++;
		}
		if (urls.size() > 0) {
			last_alert = now;
			// Orders by count descending, then by name ascending, so the first entries are the
			// services with the most long transactions.
			urls.sort(new Comparator<StringIntLinkedMap.StringIntLinkedEntry>() {
				public int compare(StringIntLinkedMap.StringIntLinkedEntry o1, StringIntLinkedMap.StringIntLinkedEntry o2) {
					int c = CompareUtil.compareTo(o2.getValue(), o1.getValue());
					return c != 0 ? c : CompareUtil.compareTo(o1.getKey(), o2.getKey());
				}
			});
			alert(urls);
		}
	}

	protected long last_alert = 0;

	protected void alert(StringIntLinkedMap urls) {
		EventPack e = new EventPack();
		e.title = "LONG_ACTIVE_TX";
		e.level = 20;
		e.status = 1;
		StringBuffer sb = new StringBuffer();

		String[] k = urls.keyArray();
		// At most the first 10 services go into the message, one name=count pair per line.
		for (int i = 0; i < 10 && i < k.length; i++) {
			if (i > 0)
				sb.append("\n");
			sb.append(k[i]).append("=").append(urls.get(k[i]));
		}
		e.message = sb.toString();
		DataPackSender.send(e);
	}
}

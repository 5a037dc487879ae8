package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.plugin.WrCounterPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.CastUtil;

/**
 * Worker threads of the application server's connectors (MBeans "*:type=ThreadPool,*" with the
 * Tomcat attributes), summed over connectors as extra tp_busy/tp_current/tp_max. Nothing when no
 * such MBean exists.
 */
public class ResWasThreadPool implements ICounterTask {
	private MBeanServer server = ManagementFactory.getPlatformMBeanServer();
	private Set<ObjectName> pools;
	/**
	 * This starts at 0, so the first pass searches at once.
	 */
	private long lastSearch;

	public void process(CounterPack1 p) {
		long now = System.currentTimeMillis();
		// Connectors register after the server starts, so the search is repeated once a minute.
		if (now >= lastSearch + 60000) {
			// The time is stamped before the query, so a failing query is also retried only a
			// minute later.
			lastSearch = now;
			try {
				pools = server.queryNames(new ObjectName("*:type=ThreadPool,*"), null);
			} catch (Throwable t) {
				// A null set makes every pass return early until the next search.
				pools = null;
			}
		}
		if (pools == null || pools.isEmpty())
			return;
		long busy = 0, cur = 0, max = 0;
		int n = 0;
		for (ObjectName o : pools) {
			try {
				// All three attributes are read before any sum changes, so a bean lacking one adds
				// to no total.
				long b = CastUtil.clong(server.getAttribute(o, "currentThreadsBusy"));
				long c = CastUtil.clong(server.getAttribute(o, "currentThreadCount"));
				long m = CastUtil.clong(server.getAttribute(o, "maxThreads"));
				busy += b;
				cur += c;
				max += m;
				n++;
			} catch (Throwable t) {
				// e.g. Tomcat's subType=SocketProperties beans carry no thread figures
			}
		}
		// When no bean answered, the tp_ keys are left out rather than sent as zeros.
		if (n == 0)
			return;
		WrCounterPack w = new WrCounterPack(p);
		w.put("tp_busy", busy);
		w.put("tp_current", cur);
		w.put("tp_max", max);
	}
}

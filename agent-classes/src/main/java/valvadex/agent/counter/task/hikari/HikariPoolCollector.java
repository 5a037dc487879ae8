package valvadex.agent.counter.task.hikari;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.conf.ConfPool;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.CastUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;

/**
 * Active and idle connections of the HikariCP pools that register their MXBeans
 * ("com.zaxxer.hikari:type=Pool (name)"), keyed by the hash of the pool name.
 */
public class HikariPoolCollector {
	/**
	 * These are static, so every caller shares one search result and one timer.
	 */
	private static Set<ObjectName> names;
	private static long lastSearch;

	public static void process(CounterPack1 p) {
		if (ConfPool.hikari_pool_enabled == false)
			return;
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		long now = System.currentTimeMillis();
		// pools start with the application, so the search is repeated once a minute
		if (now >= lastSearch + 60000) {
			// The time is stamped before the query, so a failing query is retried only a minute
			// later. lastSearch starts at 0, so the first call searches at once.
			lastSearch = now;
			try {
				names = server.queryNames(new ObjectName("com.zaxxer.hikari:type=Pool (*)"), null);
			} catch (Throwable t) {
				names = null;
			}
		}
		// A null set skips the pass until the next search, and an empty set adds nothing.
		if (names == null)
			return;
		for (ObjectName o : names) {
			try {
				// The pool name sits in the type key, e.g. "Pool (HikariPool-1)".
				String name = poolName(o.getKeyProperty("type"));
				int act = CastUtil.cint(server.getAttribute(o, "ActiveConnections"));
				int idle = CastUtil.cint(server.getAttribute(o, "IdleConnections"));
				int hash = HashUtil.hash(name);
				DataTextAgent.dbc(hash, name);
				// The maps are created only when a pool answers, so with no pool the pack fields
				// are left untouched.
				if (p.db_num_active == null) {
					p.db_num_active = new IntIntMap();
					p.db_num_idle = new IntIntMap();
				}
				p.db_num_active.add(hash, act);
				p.db_num_idle.add(hash, idle);
			} catch (Throwable t) {
				// the pool was closed since the search
			}
		}
	}

	/** "Pool (HikariPool-1)" gives "HikariPool-1". */
	static String poolName(String type) {
		// Without a '(' before the last ')', the whole key is used. "Pool (a(b))" gives "a(b)"
		// because the last ')' is taken.
		int a = type.indexOf('('), b = type.lastIndexOf(')');
		return a >= 0 && b > a ? type.substring(a + 1, b) : type;
	}
}

package valvadex.agent.trace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.counter.task.pools.HikariConnPool;
import valvadex.agent.counter.task.pools.PoolObjectReflect;
import valvadex.agent.counter.task.pools.TomcatConnnPool;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;

/**
 * Connection pool objects by pool class id, weakly held so a pool that is gone is not kept alive.
 */
public class ConPool {
	/**
	 * Keyed by a collector's className; each list is created under the pools lock and then guarded
	 * by its own lock.
	 */
	private static StringKeyLinkedMap<List<WeakReference<Object>>> pools = new StringKeyLinkedMap<List<WeakReference<Object>>>();
	/** The data sources register has seen (and resolved), each once. */
	private static List<WeakReference<Object>> seen = new ArrayList<WeakReference<Object>>();

	public static StringEnumer keys() {
		return pools.keys();
	}

	/** A copy of the pools registered under key, or null when there are none. */
	public static Enumeration<WeakReference<Object>> getObjectEnum(String key) {
		List<WeakReference<Object>> list = pools.get(key);
		if (list == null)
			return null;
		synchronized (list) {
			// Copied under the list's lock so callers can walk it while add drops cleared entries
			// or appends new ones.
			return Collections.enumeration(new ArrayList<WeakReference<Object>>(list));
		}
	}

	public static boolean isEmpty(Enumeration<WeakReference<Object>> en) {
		return en == null || en.hasMoreElements() == false;
	}

	/**
	 * A pool's getConnection (TraceSQL.dbcOpenStart) hands in its data source: a tomcat-jdbc DataSourceProxy is kept
	 * under TomcatConnnPool, a HikariDataSource's pool (getHikariPoolMXBean, null until the pool starts) under
	 * HikariPool, for the pool collectors, pool detail and command 301.
	 */
	public static void register(Object ds) {
		// Only checked here; the data source joins seen at the end, so one that returns early
		// below is checked again on its next call.
		if (ds == null || add(seen, ds, false) == false)
			return;
		try {
			// Walks up the class chain so subclasses of either data source class match too; other
			// classes register nothing.
			for (Class<?> c = ds.getClass(); c != null; c = c.getSuperclass()) {
				String name = c.getName();
				if (name.equals("org.apache.tomcat.jdbc.pool.DataSourceProxy")) {
					add(TomcatConnnPool.className, ds);
					break;
				}
				if (name.equals("com.zaxxer.hikari.HikariDataSource")) {
					Object pool = PoolObjectReflect.getObject(ds, "getHikariPoolMXBean");
					// The pool has not started, so returning here skips marking the data source
					// seen and the next getConnection tries again.
					if (pool == null)
						return;
					add(HikariConnPool.className, pool);
					break;
				}
			}
		} catch (Throwable t) {
			// A failure still marks the data source seen below, so it is not tried again.
			Logger.println("ConPool", 10, "register " + ds.getClass().getName(), t);
		}
		add(seen, ds, true);
	}

	private static void add(String key, Object pool) {
		List<WeakReference<Object>> list;
		synchronized (pools) {
			list = pools.get(key);
			if (list == null)
				pools.put(key, list = new ArrayList<WeakReference<Object>>());
		}
		add(list, pool, true);
	}

	/** Whether o is not in the list yet (cleared entries are dropped); with put it is added then. */
	private static boolean add(List<WeakReference<Object>> list, Object o, boolean put) {
		synchronized (list) {
			for (Iterator<WeakReference<Object>> it = list.iterator(); it.hasNext();) {
				Object x = it.next().get();
				// Compared by identity, not equals.
				if (x == o)
					return false;
				if (x == null)
					it.remove();
			}
			if (put)
				list.add(new WeakReference<Object>(o));
			return true;
		}
	}
}

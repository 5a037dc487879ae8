package valvadex.agent.counter.task.pools;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.JavaXDBConPoolFold;
import valvadex.agent.counter.task.pools.other.JmxPool;
import valvadex.agent.counter.task.pools.other.TomcatDataSource;
import valvadex.agent.counter.task.pools.other.WebLogicDS10;
import valvadex.agent.trace.ConPool;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringEnumer;
import valvadex.util.ThreadUtil;

/**
 * Every 5 s sums the active and idle connections of all known pools into fresh maps keyed by pool
 * name hash and publishes them in db_num_active/db_num_idle. Published maps are never changed, as
 * ResDBCount hands them to the counter pack as they are.
 */
public class DBConCountCollectorThread extends Thread {
	private static DBConCountCollectorThread instance;

	/**
	 * This is synchronized so only the first call builds and starts the daemon thread.
	 */
	public static final synchronized DBConCountCollectorThread getInstance() {
		if (instance == null) {
			instance = new DBConCountCollectorThread();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	/**
	 * These are volatile and assigned only after the maps are filled, so readers see either the
	 * old or the new complete map.
	 */
	public volatile IntIntMap db_num_active, db_num_idle;

	private final IConnPoolObject[] pools = { new TomcatConnnPool(), new JBossConnPool(), new JBossDataSourcePool(),
			new JeusConnPool(), new WebLogicConnPool(), new HikariConnPool(), new HbyrisDataSourcePool(),
			new RedisJedisPool(), new MyDataSource() };

	public void run() {
		while (true) {
			// The loop sleeps first, so the first figures appear about 5 s after start.
			ThreadUtil.sleep(5000);
			// While counting is disabled, the maps published last stay in place.
			if (ConfPool.counter_pool_enabled == false)
				continue;
			try {
				collect();
			} catch (Throwable t) {
				// This is logged at most once a minute. The loop keeps running and the previous
				// maps stay published.
				Logger.println("DBConCount", 60000, t.toString());
			}
		}
	}

	void collect() {
		// Fresh maps are made on each pass, and a map is never written again once published.
		IntIntMap act = new IntIntMap(), idle = new IntIntMap();
		for (IConnPoolObject p : pools) {
			// pools are known only once a hook registered them in ConPool under the collector's id
			if (ConPool.isEmpty(ConPool.getObjectEnum(p.id())) == false)
				p.process(act, idle);
		}
		// JmxPool reads the Tomcat DataSource beans too (its default query), so only one of the two runs.
		if (ConfPool.jmx_pool_object != null && ConfPool.jmx_pool_object.length() > 0)
			JmxPool.process(act, idle);
		else if (ConfPool.tomcat_ds_enabled)
			TomcatDataSource.process(act, idle);
		// WebLogic is read whether JmxPool or TomcatDataSource ran.
		if (ConfPool.weblogic_ds_enabled)
			WebLogicDS10.process(act, idle);
		for (StringEnumer en = ConPool.keys(); en.hasMoreElements();) {
			String key = en.nextString();
			// Keys that match no built-in id are read as user-defined pools.
			if (builtIn(key) == false)
				UserDefinedDbPool.process(key, act, idle);
		}
		// This runs once per pass, after every collector has added its figures.
		JavaXDBConPoolFold.sendAndReset();
		db_num_active = act;
		db_num_idle = idle;
	}

	private boolean builtIn(String key) {
		for (IConnPoolObject p : pools) {
			if (p.id().equals(key))
				return true;
		}
		return false;
	}
}

/*
 * Sums the live HikariPool objects that ConPool holds into the caller's active and idle maps,
 * keyed by a hash of each pool's toString text. Counts come from getActiveConnections and
 * getIdleConnections by reflection. With pool detail on, per-name counts are gathered and passed
 * to DBPoolClassUtil.poolDetail after the loop. It returns false when disabled or when an
 * Exception escapes.
 */
package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.ConPool;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringKeyLinkedMap;

public class HikariConnPool implements IConnPoolObject {

	public static String className = "HikariPool";
	static int classNameHash = HashUtil.hash(className);

	@Override
	public String id() {
		return className;
	}

	@Override
	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (ConfPool.hikari_pool_enabled == false)
			return false;

		try {
			// intern calls this create for an unseen name, so two pools with the same toString
			// text share one CNT.
			final StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
				@Override
				protected CNT create(String key) {
					return new CNT();
				}
			};
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();
				if (pool == null)
					continue;
				// There is no null fallback here, so the name is whatever toString returns.
				String poolName = pool.toString();
				int poolHash = HashUtil.hash(poolName);
				// Registers the name text for its hash before the counts are added under that
				// hash.
				DataTextAgent.dbc(poolHash, poolName);
				int act = PoolObjectReflect.getInt(pool, "getActiveConnections");
				int idle = PoolObjectReflect.getInt(pool, "getIdleConnections");
				db_num_active.add(poolHash, act);
				db_num_idle.add(poolHash, idle);
				if (ConfPool.pool_detail_enabled) {
					detail.intern(poolName).add(act, idle);
					if (ConfPool.debug_pool_detail_enabled) {
						Logger.println("DBPOOL", className + ": pool=" + poolName + " act=" + act + " idle=" + idle);
					}
				}
			}
			if (ConfPool.pool_detail_enabled) {
				DBPoolClassUtil.poolDetail(className, detail);
			}
		} catch (Exception e) {
			Logger.println("HikariPool", 60 * 60000, e + ",hotfix: hikari_pool_enabled=false");
			return false;
		}
		// Reached only after the whole enumeration finishes without an exception.
		return true;
	}

}

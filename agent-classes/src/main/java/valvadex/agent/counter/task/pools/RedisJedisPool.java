/*
 * Sums getNumActive and getNumIdle over every live Jedis pool registered under RedisJedisPool.
 * Each pool is reported under the single className hash, so separate pools are not told apart in
 * the totals or the detail.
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

public  class RedisJedisPool implements IConnPoolObject {
	public static String className = "RedisJedisPool";
	static int classNameHash = HashUtil.hash(className);
    public String id() {
        return className;
    }

	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (ConfPool.jedis_pool_enabled == false) {
			return false;
		}

		final StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
			@Override
			protected CNT create(String key) {
				return new CNT();
			}
		};
		try {
			// registered Jedis pool instances
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
			while (poolEnum.hasMoreElements()) {
				WeakReference<Object> ref = poolEnum.nextElement();
				Object pool = ref.get();
				if (pool == null)
					continue;

				// Called inside the loop, so it runs once per live pool and not at all when none
				// is alive.
				DataTextAgent.dbc(classNameHash, className);
				int act = PoolObjectReflect.getInt(pool, "getNumActive");
				int idle = PoolObjectReflect.getInt(pool, "getNumIdle");
				db_num_active.add(classNameHash, act);
				db_num_idle.add(classNameHash, idle);

				// Pools with no active and no idle connections are left out of the detail but
				// still added to the totals.
				if (ConfPool.pool_detail_enabled && (act + idle) > 0) {
					detail.intern(className).add(act, idle);
					if (ConfPool.debug_pool_detail_enabled)
						Logger.println("DBPOOL", className + ": pool=" + className + " act=" + act + " idle=" + idle);
				}

			}

			if (ConfPool.pool_detail_enabled) {
				DBPoolClassUtil.poolDetail(className, detail);
			}

			return true;
		} catch (Throwable e) {
			// Any reflection failure ends the cycle with false, dropping the pools not yet read.
			Logger.println("RedisJedisPool", 3600000, e+",hotfix: jedis_pool_enabled=false");
			return false;
		}
	}
}

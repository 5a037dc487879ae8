/*
 * Sums the live pool objects that ConPool holds under this class key into the caller's active and
 * idle maps. Each entry is keyed by a hash of the pool's reflected ID, or by the class-name hash
 * when no ID is returned. When pool detail is on, per-name counts are gathered during the loop and
 * passed to DBPoolClassUtil.poolDetail once it ends.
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

public class HbyrisDataSourcePool implements IConnPoolObject {

	public static String className = "HbyrisDataSourcePool";
	static int classNameHash = HashUtil.hash(className);

	@Override
	public String id() {
		return className;

	}

	@Override
	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (ConfPool.hybris_pool_enabled == false)
			return false;

		// The create override gives intern a fresh CNT for a name not yet seen, so pools sharing
		// one name add into a single entry.
		final StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
			@Override
			protected CNT create(String key) {
				return new CNT();
			}
		};
		try {
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
			while (poolEnum.hasMoreElements()) {
				// A weak reference whose pool has been collected yields null and is skipped.
				Object pool = poolEnum.nextElement().get();
				if (pool == null)
					continue;
				// A null ID moves this pool onto the shared class-name key, so every unnamed pool
				// adds into one entry.
				String name = PoolObjectReflect.getStringNoException(pool, "getID");
				int poolHash;
				if (name != null) {
					poolHash = HashUtil.hash(name);
					DataTextAgent.dbc(poolHash, name);
				} else {
					poolHash = classNameHash;
					name = className;
					DataTextAgent.dbc(classNameHash, className);
				}
				int act = PoolObjectReflect.getInt(pool, "getNumInUse");
				int idle = PoolObjectReflect.getInt(pool, "getMaxAllowedPhysicalOpen");
				db_num_active.add(poolHash, act);
				db_num_idle.add(poolHash, idle);
				// Detail gathering is gated separately from the totals above, which are always
				// added.
				if (ConfPool.pool_detail_enabled) {
					detail.intern(name).add(act, idle);
					if (ConfPool.debug_pool_detail_enabled) {
						Logger.println("DBPOOL", className + ": pool=" + name + " act=" + act + " idle=" + idle);
					}
				}
			}
			if (ConfPool.pool_detail_enabled) {
				DBPoolClassUtil.poolDetail(className, detail);
			}
			return true;
		} catch (Throwable e) {
			Logger.println("HyrisDataSourcePool", 60 * 60000, e + ",hotfix: hybris_pool_enabled=false");
			return false;
		}
	}

}

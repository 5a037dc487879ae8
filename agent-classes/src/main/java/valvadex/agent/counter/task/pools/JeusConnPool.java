/*
 * Reports active and idle connection counts for JEUS pools registered with ConPool, read by
 * reflection. Each pool's name and hash are cached by identity hash, falling back to className
 * when getName yields null. Active is getCurrentPoolSize minus the idle count, whose getter is
 * chosen once by a static probe shared by all pools.
 */
package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.ConPool;
import valvadex.lang.var.IntString;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap;

public  class JeusConnPool implements IConnPoolObject {
	public static String className = "JeusConnPool";
	static int classNameHash = HashUtil.hash(className);

    public String id() {
        return className;
    }
	/* Jeus */
	private static IntKeyLinkedMap<IntString> poolUrlMap = new IntKeyLinkedMap<IntString>().setMax(100);
	/**
	 * 0 means no idle getter is chosen yet; 6 selects getIdlePoolSize and 7 selects
	 * getNumberOfIdleConnections for every pool from then on.
	 */
	private static int jeus = 0;

	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (ConfPool.jeus_pool_enabled == false) {
			return false;
		}
		final StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
			@Override
			protected CNT create(String key) {
				return new CNT();
			}
		};

		try {

			Enumeration<WeakReference<Object>> jeusPools = ConPool.getObjectEnum(className);
			DataTextAgent.dbc(classNameHash, className);
			while (jeusPools.hasMoreElements()) {
				WeakReference<Object> ref = jeusPools.nextElement();
				Object pool = ref.get();
				if (pool == null)
					continue;
				int hash = System.identityHashCode(pool);
				IntString urlHash = poolUrlMap.get(hash);
				if (urlHash == null) {
					urlHash = new IntString();
					// Resolved once per pool instance: v1 holds the hash and v2 the text, reused
					// while the entry stays in poolUrlMap.
					urlHash.v2 = PoolObjectReflect.getStringNoException(pool, "getName");
					if (urlHash.v2 != null) {
						urlHash.v1 = HashUtil.hash(urlHash.v2);
						DataTextAgent.dbc(urlHash.v1, urlHash.v2);
					} else {
						DataTextAgent.dbc(classNameHash, className);
						urlHash.v1 = classNameHash;
						urlHash.v2 = className;
					}
					poolUrlMap.put(hash, urlHash);
				}

				int total = 0;
				try {
					total = PoolObjectReflect.getInt(pool, "getCurrentPoolSize");
				} catch (Exception x) {
					Logger.println("JEUS-POOL", 3600000, "JEUS Connection Pool : "+ x);
					// A pool whose size cannot be read is skipped alone, without ending the cycle.
					continue;
				}
				int idle = 0;

				switch (jeus) {
				case 0:
					try {
						idle = PoolObjectReflect.getInt(pool, "getIdlePoolSize");
						jeus = 6;
						break;
					} catch (Exception e) {
					}

					// Reached only when getIdlePoolSize threw; if this getter also throws, the
					// outer catch returns false with jeus still 0, so the probe repeats next
					// cycle.
					idle = PoolObjectReflect.getInt(pool, "getNumberOfIdleConnections");
					jeus = 7;
					break;
				case 6:
					idle = PoolObjectReflect.getInt(pool, "getIdlePoolSize");
					break;
				case 7:
					idle = PoolObjectReflect.getInt(pool, "getNumberOfIdleConnections");
					break;
				}

				// Example: a current size of 20 with 5 idle reports 15 active.
				int act = total - idle;
				db_num_active.add(urlHash.v1, act);
				db_num_idle.add(urlHash.v1, idle);

				if (ConfPool.pool_detail_enabled) {
					detail.intern(urlHash.v2).add(act, idle);
					if (ConfPool.debug_pool_detail_enabled)
						Logger.println("DBPOOL", className + ": pool=" + urlHash.v2 + " act=" + act + " idle=" + idle);
				}
			}

			if (ConfPool.pool_detail_enabled) {
				DBPoolClassUtil.poolDetail(className, detail);
			}
			return true;
		} catch (Exception e) {
			Logger.println("JeusConnPool", 3600000, e.toString()+",hotfix: jeus_pool_enabled=false");
			return false;
		}
	}
}

/*
 * Adds every live JBoss pool into one class-name key, with no per-pool names or detail map. Each
 * count is read by trying two getter names in turn. Static Boolean flags shared by all instances
 * remember each getter as unknown (null), found (TRUE) or given up (FALSE). A getter becomes FALSE
 * only after NoSuchMethodException has been caught MAX_RETRIES times and then once more.
 */
package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.ConPool;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;

public class JBossConnPool implements IConnPoolObject {

	public static String className = "JBossConnPool";
	static int classNameHash = HashUtil.hash(className);

	@Override
	public String id() {
		return className;
	}

	/**
	 * Counts down by one on each logged failure and stops at zero.
	 */
	private static int argsErrCnt = 10;
	// 메소드 존재 여부를 캐싱
	private static Boolean hasGetInUseCount = null;
	/**
	 * null means not tried yet or still retrying, TRUE means it worked once, and FALSE means the
	 * lookups below skip it.
	 */
	private static Boolean hasGetActiveCount = null;
	private static Boolean hasGetIdleCount = null;
	private static Boolean hasGetAvailableCount = null;
	// 재시도 횟수를 추적
	private static int getInUseCountRetries = 0;
	/**
	 * These counts only rise and are never reset, even after a later success.
	 */
	private static int getActiveCountRetries = 0;
	private static int getAvailableCountRetries = 0;
	private static int getIdleCountRetries = 0;
	// 최대 재시도 횟수
	private static final int MAX_RETRIES = 3;


	@Override
	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (ConfPool.jboss_pool_enabled == false)
			return false;

		try {
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();
				if (pool == null)
					continue;

				// The same class name is registered on every pass, once for each live pool.
				DataTextAgent.dbc(classNameHash, className);
				// 활성 커넥션 수 확인
				int act = getActiveConnectionsCount(pool);

				// 대기 커넥션 수 확인
				int idle = getIdleConnectionsCount(pool);

				// All pools add under one hash, so two pools with 4 and 6 active connections both
				// go into the single class-name entry.
				db_num_active.add(classNameHash, act);
				db_num_idle.add(classNameHash, idle);

			}
		} catch (Throwable e) {
			// A failure here makes the whole cycle return false, even when some pools have already
			// been added.
			if (Logger.checkOk("JBossConnPool", 10)) {
				if (argsErrCnt > 0)
					argsErrCnt--;
				Logger.println("JBossConnPool", 60 * 60000, e + ", hotfix: jboss_pool_enabled=false");
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns from the first getter that succeeds. If getInUseCount is missing, calls 1 to 3 raise
	 * its retry count to 1, 2 and 3 and fall through to getActiveCount. On call 4 it is set to
	 * FALSE, and later calls go straight to getActiveCount.
	 */
	private int getActiveConnectionsCount(Object pool) {
		int act = 0;

		// getInUseCount 시도
		if (hasGetInUseCount != Boolean.FALSE) {
			try {
				act = PoolObjectReflect.getInt(pool, "getInUseCount");
				hasGetInUseCount = true;
				return act;
			} catch (NoSuchMethodException e) {
				if (getInUseCountRetries < MAX_RETRIES) {
					getInUseCountRetries++;
					Logger.println("JBossConnPool", "method getInUseCount not found, retry " + getInUseCountRetries + "/" + MAX_RETRIES);
				} else {
					// From here on getInUseCount is not tried again while this class stays loaded.
					hasGetInUseCount = false;
					Logger.println("JBossConnPool", "method getInUseCount not available");
				}
			} catch (Throwable e) {
				// Other failures leave the flag unchanged, so the getter is tried again on the
				// next call, and act stays 0 on the way to the fallback.
				if (Logger.checkOk("JBossConnPool", 10)) {
					if (argsErrCnt > 0)
						argsErrCnt--;
					Logger.println("JBossConnPool", 60 * 60000, e + ", hotfix: jboss_pool_enabled=false");
				}
			}
		}

		// getActiveCount 시도
		if (hasGetActiveCount != Boolean.FALSE) {
			try {
				act = PoolObjectReflect.getInt(pool, "getActiveCount");
				hasGetActiveCount = true;
				return act;
			} catch (NoSuchMethodException e) {
				if (getActiveCountRetries < MAX_RETRIES) {
					getActiveCountRetries++;
					Logger.println("JBossConnPool", "method getActiveCount not found, retry " + getActiveCountRetries + "/" + MAX_RETRIES);
				} else {
					hasGetActiveCount = false;
					Logger.println("JBossConnPool", "method getActiveCount confirmed as not available");
				}
			} catch (Throwable e) {
				if (Logger.checkOk("JBossConnPool", 10)) {
					if (argsErrCnt > 0)
						argsErrCnt--;
					Logger.println("JBossConnPool", 60 * 60000, e + ", hotfix: jboss_pool_enabled=false");
				}
			}
		}

		// This is 0 when neither getter returned a value.
		return act;
	}

	/**
	 * Follows the same order as the active lookup: getIdleCount first, then getAvailableCount,
	 * each with its own flag and retry count.
	 */
	private int getIdleConnectionsCount(Object pool) {
		int idle = 0;

		// getIdleCount 시도
		if (hasGetIdleCount != Boolean.FALSE) {
			try {
				idle = PoolObjectReflect.getInt(pool, "getIdleCount");
				hasGetIdleCount = true;
				return idle;
			} catch (NoSuchMethodException e) {
				if (getIdleCountRetries < MAX_RETRIES) {
					getIdleCountRetries++;
					Logger.println("JBossConnPool", "method getIdleCount not found, retry " + getIdleCountRetries + "/" + MAX_RETRIES);
				} else {
					// After this, every idle lookup goes straight to getAvailableCount.
					hasGetIdleCount = false;
					Logger.println("JBossConnPool", "method getIdleCount confirmed as not available");
				}
			} catch (Throwable e) {
				if (Logger.checkOk("JBossConnPool", 10)) {
					if (argsErrCnt > 0)
						argsErrCnt--;
					Logger.println("JBossConnPool", 60 * 60000, e + ", hotfix: jboss_pool_enabled=false");
				}
			}
		}

		// getAvailableCount 시도
		if (hasGetAvailableCount != Boolean.FALSE) {
			try {
				idle = PoolObjectReflect.getInt(pool, "getAvailableCount");
				hasGetAvailableCount = true;
				return idle;
			} catch (NoSuchMethodException e) {
				if (getAvailableCountRetries < MAX_RETRIES) {
					getAvailableCountRetries++;
					Logger.println("JBossConnPool", "method getAvailableCount not found, retry " + getAvailableCountRetries + "/" + MAX_RETRIES);
				} else {
					hasGetAvailableCount = false;
					Logger.println("JBossConnPool", "method getAvailableCount confirmed as not available");
				}
			} catch (Throwable e) {
				// An idle lookup that fails this way gives 0 for this pool, but the loop in
				// process goes on with the next pool.
				if (Logger.checkOk("JBossConnPool", 10)) {
					if (argsErrCnt > 0)
						argsErrCnt--;
					Logger.println("JBossConnPool", 60 * 60000, e + ", hotfix: jboss_pool_enabled=false");
				}
			}
		}

		// This is 0 when both idle getters are unavailable or failed.
		return idle;
	}
}

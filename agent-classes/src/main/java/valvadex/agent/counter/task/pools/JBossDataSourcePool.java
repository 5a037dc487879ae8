/*
 * Collects active and idle connection counts from JBoss-style DataSource objects registered with
 * ConPool, reading everything by reflection. process walks the weak references, resolves and
 * caches a pool name per DataSource identity hash, calls getStatistics, and then asks
 * getActiveConnectionsCount and getIdleConnectionsCount for the two counts, which are added under
 * the pool-name hash. Those two methods share one MethodCache per DataSource that remembers which
 * statistics getters exist. resetOldCacheEntries clears stale caches once a day so probing can
 * start again. All state is static, so every instance shares the caches and the error-log budget.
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
import valvadex.util.IntIntLinkedMap;
import valvadex.util.IntIntMap;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLongLinkedMap;
import valvadex.util.StringKeyLinkedMap;

/**
 * JBoss connection pool collector
 *
 * - Pools are weak-referenced and read through reflection
 * - Logging volume is limited (argsErrCnt, checkOk intervals)
 * - Method availability is cached per DataSource
 *
 */

public class JBossDataSourcePool implements IConnPoolObject {

   public static String className = "JBossDataSourcePool";
   static int classNameHash = HashUtil.hash(className);

   /**
    * Cache of method availability per DataSource
    */
   private static class MethodCache {
      /**
       * Each has* flag is tri-state: null means not yet probed, TRUE means the getter worked, and
       * FALSE means it is treated as absent and no longer called.
       */
      Boolean hasGetInUseCount = null;
      Boolean hasGetActiveCount = null;
      Boolean hasGetIdleCount = null;
      Boolean hasGetAvailableCount = null;

      /**
       * Each counter holds how many NoSuchMethodException results have been absorbed during the
       * startup period; once it reaches MAX_RETRIES, the next miss sets the matching flag to
       * FALSE.
       */
      int inUseCountRetries = 0;
      int activeCountRetries = 0;
      int idleCountRetries = 0;
      int availableCountRetries = 0;

      /**
       * Set when both getters of one pair are FALSE, and shared by the active and idle paths, so
       * exhausting one pair also limits the other pair to getters already marked TRUE.
       */
      boolean isOldImpl = false;
   };

   // DataSource -> poolName hash cache
   private static IntIntLinkedMap nameMap = new IntIntLinkedMap().setMax(1000);

   // poolName by hash, and last lookup time per DataSource (re-lookup at most every 6 hours)
   private static IntKeyLinkedMap<String> nameStrMap = new IntKeyLinkedMap<String>().setMax(500);
   private static IntLongLinkedMap checkMap = new IntLongLinkedMap().setMax(1000);


   // Remaining number of error logs
   private static int argsErrCnt = 10;

   // DataSource -> Method availability cache
   private static IntKeyLinkedMap<MethodCache> methodCacheMap = new IntKeyLinkedMap<MethodCache>().setMax(500);

   // Cache timestamp map for periodic cleanup
   private static IntLongLinkedMap cacheTimestampMap = new IntLongLinkedMap().setMax(500);

    // Startup period for aggressive reflection retries (5 minutes)
   private static final long STARTUP_PERIOD = 5 * 60 * 1000;
    // Cache reset period (24 hours)
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

   // Agent startup time
   private static final long startupTime = System.currentTimeMillis();

   // Last cache reset time
   private static long lastResetTime = System.currentTimeMillis();

   // Maximum attempts for reflection-based method approaches
   private static final int MAX_RETRIES = 3;


   public String id() {
      return className;
   }

   /**
    * Returns true once the enumeration has been walked, even if single DataSources failed; returns
    * false when disabled, when ConPool gives no enumeration, or when the walk itself throws.
    */
   public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
      if (ConfPool.jboss_datasource_pool_enabled == false) {
         return false;
      }


     // Reset cache periodically
        long now = System.currentTimeMillis();
        // lastResetTime starts at class load, so the first reset comes after a day of uptime, with
        // a cutoff one day before now.
        if (now - lastResetTime > MILLIS_PER_DAY) {
            resetOldCacheEntries(now - MILLIS_PER_DAY);
            lastResetTime = now;
      }

      // create supplies a fresh CNT for each pool name that intern has not seen, so DataSources
      // sharing a name are summed into one detail entry.
      StringKeyLinkedMap<CNT> detail = null;
      if (ConfPool.pool_detail_enabled) {
         detail = new StringKeyLinkedMap<CNT>() {
            @Override
            protected CNT create(String key) {
               return new CNT();
            }
         };
      }

      try {
         Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
         if (poolEnum == null) {
            return false;
         }

         while (poolEnum.hasMoreElements()) {
            WeakReference<Object> ref = poolEnum.nextElement();
            if (ref == null)
               continue;

            Object dataSource = ref.get();
            if (dataSource == null)
               continue;

            // Failures inside this try are caught per DataSource, so one broken instance only
            // drops its own counts for this cycle.
            try {
               // hash dataSource instance
               int oHash = System.identityHashCode(dataSource);
               // The identity hash, not equals or hashCode, keys every per-DataSource cache; a
               // nameHash of 0 is treated as not yet resolved.
               int nameHash = nameMap.get(oHash);

               if (nameHash == 0) {
                  // For the same object, check again at most every 6 hours
                  long last = checkMap.get(oHash);
                  long cycle = 6 * 60 * 60 * 1000;

                  // Example: if checkMap holds a lookup from 2 hours ago but nameMap has lost the
                  // entry, now - last is 2 hours, within the cycle, so the DataSource is skipped
                  // until the 6 hours pass.
                  if (now - last <= cycle) {
                     // skip this cycle
                     continue;
                  }

                  // Try to resolve poolName and record hash mapping
                  String poolName = resolvePoolName(dataSource);

                  if(poolName == null){
                     Logger.println(className, 60000, "cannot extract pool name, hotfix: jboss_datasource_pool_enabled=false");
                     continue; 
                  }

                  // The text is stored in nameStrMap before nameMap is filled, so the detail step
                  // can find it later; checkMap records when this resolution happened.
                  nameHash = HashUtil.hash(poolName);
                  DataTextAgent.dbc(nameHash, poolName);
                  nameStrMap.put(nameHash, poolName);
                  nameMap.put(oHash, nameHash);
                  checkMap.put(oHash, now);
               }

               // poolStatisticsImplObject = dataSource.getStatistics()
               Object poolStatisticsImplObject = null;
               try {
                  poolStatisticsImplObject = PoolObjectReflect.getObject(dataSource, "getStatistics");
               } catch (NoSuchMethodException e) {
                  // A missing getStatistics has its own checkOk key and leaves the result null, so
                  // the DataSource is skipped below.
                  if (Logger.checkOk(className + ".getStatistics", 60)) {
                     Logger.println(className, 60000,
                           "DataSource has no getStatistics method: " + dataSource.getClass().getName() + ", hotfix: jboss_datasource_pool_enabled=false");
                  }
                  // DataSource not supported: skip
               } catch (Throwable e) {
                  if (Logger.checkOk(className, 10)) {
                     // argsErrCnt is one static budget for every error path that uses it; each
                     // logged message spends one and nothing here restores it, so at most ten such
                     // messages are printed.
                     if (argsErrCnt > 0) {
                        argsErrCnt--;
                        Logger.println(className, 3600000, e.getMessage() + ", hotfix: jboss_datasource_pool_enabled=false");
                     }
                  }
               }

               if (poolStatisticsImplObject == null) {
                  continue;
               }

               int act = getActiveConnectionsCount(dataSource, poolStatisticsImplObject);
               int idle = getIdleConnectionsCount(dataSource, poolStatisticsImplObject);

               // Several DataSources resolving to the same name share one key here.
               db_num_active.add(nameHash, act);
               db_num_idle.add(nameHash, idle);

               if (ConfPool.pool_detail_enabled && detail != null) {
                  // nameStrMap can evict independently of nameMap; when the text is gone the
                  // counts still reach the totals but not the detail.
                  String name = nameStrMap.get(nameHash);
                  if (null != name) {
                     detail.intern(name).add(act, idle);
                     if (ConfPool.debug_pool_detail_enabled)
                        Logger.println("DBPOOL", className + ": pool=" + name + " act=" + act + " idle=" + idle);
                  }
               }
            } catch (Throwable e) {
               if (Logger.checkOk(className, 10)) {
                  if (argsErrCnt > 0) {
                     argsErrCnt--;
                     Logger.println(className, 3600000, "DataSource processing error: " + e.getMessage() + ", hotfix: jboss_datasource_pool_enabled=false");
                  }
               }
            }
         }

         if (ConfPool.pool_detail_enabled && detail != null) {
            DBPoolClassUtil.poolDetail(className, detail);
         }
         return true;
      } catch (Throwable e) {
         if (Logger.checkOk(className, 10)) {
            if (argsErrCnt > 0) {
               argsErrCnt--;
               Logger.println(className, 3600000, e.getMessage() + ", hotfix: jboss_datasource_pool_enabled=false");
            }
         }
      }
      return false;
   }


    /**
     * Resolve pool name from dataSource instance
     * 
     * @return poolName order: getPool().getName() -> getJndiName() -> DataSource
     *         class name
     */



    private String resolvePoolName(Object dataSource) {
        // Each later step runs only when the earlier one gave null or an empty string; a getPool
        // failure is logged and the JNDI name is tried next. DataSources that fall through to the
        // class name and share a class end up under one name.
        String poolName = null;

        try {
            Object pool = PoolObjectReflect.getObject(dataSource, "getPool");
            if (pool != null) {
               poolName = PoolObjectReflect.getStringNoException(pool, "getName");
            }
        } catch (Throwable e) {
            if (Logger.checkOk(className + ".getPool", 60)) {
                Logger.println(className, 60000, "getPool: " + e.getMessage() + ", hotfix: jboss_datasource_pool_enabled=false");
            }
        }

        if (poolName == null || poolName.isEmpty()) {
            poolName = PoolObjectReflect.getStringNoException(dataSource, "getJndiName");
        }

        if (poolName == null || poolName.isEmpty()) {
            // Fallback to DataSource class name
            poolName = dataSource.getClass().getName();
        }
        
        return poolName;
    }


   private int getActiveConnectionsCount(Object dataSource, Object statisticsObject) {
      // The MethodCache is created on first use by either count getter, and its creation time in
      // cacheTimestampMap is what the daily reset compares against.
      int dsHash = System.identityHashCode(dataSource);
      MethodCache cache = methodCacheMap.get(dsHash);
      if (cache == null) {
         cache = new MethodCache();
         methodCacheMap.put(dsHash, cache);
         cacheTimestampMap.put(dsHash, System.currentTimeMillis());
      }

      // Known old implementation: no further method probing
      if (cache.isOldImpl) {
         // In the old-implementation state, only a method already known to work is called.
         if (cache.hasGetInUseCount == Boolean.TRUE || cache.hasGetActiveCount == Boolean.TRUE) {
            // getInUseCount wins when both flags are TRUE; a failure returns 0 without changing
            // any flag, so the same getter is tried again next cycle.
            String m = cache.hasGetInUseCount == Boolean.TRUE ? "getInUseCount" : "getActiveCount";
            try {
               return PoolObjectReflect.getInt(statisticsObject, m);
            } catch (Throwable e) {
               if (Logger.checkOk(className + "." + m, 60)) {
                  Logger.println(className, 60000,
                        m + ": " + e.getMessage() + ", hotfix: jboss_datasource_pool_enabled=false");
               }
               return 0;
            }
         }
         return 0;
      }

      // Determine startup phase based on agent uptime
      boolean isStartup = (System.currentTimeMillis() - startupTime) < STARTUP_PERIOD;

      // 1) Prefer newer API getInUseCount.
      // Check method availability by invoking reflectively and caching the result.
      if (cache.hasGetInUseCount != Boolean.FALSE) {
         // isStartup holds for five minutes after class load. Example during startup: four
         // straight misses raise inUseCountRetries to 1, 2, 3 and the fourth sets the flag to
         // FALSE; after startup the first miss sets FALSE at once.
         try {
            int act = PoolObjectReflect.getInt(statisticsObject, "getInUseCount");
            cache.hasGetInUseCount = Boolean.TRUE;
            return act;
         } catch (NoSuchMethodException e) {
            // Older JBoss: method not present
            if (isStartup && cache.inUseCountRetries < MAX_RETRIES) {
               cache.inUseCountRetries++;
            } else {
               cache.hasGetInUseCount = Boolean.FALSE;
            }
         } catch (Throwable e) {
            // Any other failure leaves the flag unchanged, so the getter is probed again next
            // cycle, and control falls through to getActiveCount this time.
            if (Logger.checkOk(className, 10)) {
               if (this.argsErrCnt > 0) {
                  this.argsErrCnt--;
                  Logger.println(className, 3600000, "getInUseCount: " + e.getMessage() + ", hotfix: jboss_datasource_pool_enabled=false");
               }
            }
         }
      }

      // 2) Fallback: getActiveCount (same check by invoking)
      if (cache.hasGetActiveCount != Boolean.FALSE) {
         try {
            int act = PoolObjectReflect.getInt(statisticsObject, "getActiveCount");
            cache.hasGetActiveCount = Boolean.TRUE;
            return act;
         } catch (NoSuchMethodException e) {
            if (isStartup && cache.activeCountRetries < MAX_RETRIES) {
               cache.activeCountRetries++;
            } else {
               cache.hasGetActiveCount = Boolean.FALSE;
            }
         } catch (Throwable e) {
            if (Logger.checkOk(className, 10)) {
               if (argsErrCnt > 0) {
                  argsErrCnt--;
                  Logger.println(className, 3600000, "getActiveCount: " + e.getMessage() + ", hotfix: jboss_datasource_pool_enabled=false");
               }
            }
         }
      }

      // Returning 0 reports no active connections rather than skipping the DataSource.
      if (cache.hasGetInUseCount == Boolean.FALSE && cache.hasGetActiveCount == Boolean.FALSE) {
         cache.isOldImpl = true;
      }

      return 0;
   }




    private int getIdleConnectionsCount(Object dataSource, Object statistics) {
        int dsHash = System.identityHashCode(dataSource);
        // getActiveConnectionsCount runs first for the same DataSource in process, so this
        // normally finds that entry and creates one only if it was evicted.
        MethodCache cache = methodCacheMap.get(dsHash);
        if (cache == null) {
            cache = new MethodCache();
            methodCacheMap.put(dsHash, cache);
            cacheTimestampMap.put(dsHash, System.currentTimeMillis());
        }

        // isOldImpl may have been set by the active pair alone, in which case an idle getter
        // already marked TRUE is still called.
        if (cache.isOldImpl) {
            if (cache.hasGetIdleCount == Boolean.TRUE || cache.hasGetAvailableCount == Boolean.TRUE) {
                String m = cache.hasGetIdleCount == Boolean.TRUE ? "getIdleCount" : "getAvailableCount";
                try {
                    return PoolObjectReflect.getInt(statistics, m);
                } catch (Throwable e) {
                    if (Logger.checkOk(className + "." + m, 60)) {
                        Logger.println(className, 60000,
                                m + ": " + e.getMessage() + ", hotfix: jboss_datasource_pool_enabled=false");
                    }
                    return 0;
                }
            }

            return 0;
        }

        boolean isStartUpPeriod = (System.currentTimeMillis() - startupTime) < STARTUP_PERIOD;
        int idle = 0;

        // Same retry rule as the active path: during startup up to MAX_RETRIES misses per getter
        // are absorbed before its flag becomes FALSE.
        if (cache.hasGetIdleCount != Boolean.FALSE) {
            try {
                idle = PoolObjectReflect.getInt(statistics, "getIdleCount");
                cache.hasGetIdleCount = Boolean.TRUE;
                return idle;
            } catch (NoSuchMethodException e) {
                if (isStartUpPeriod && cache.idleCountRetries < MAX_RETRIES) {
                    cache.idleCountRetries++;
                } else {
                    cache.hasGetIdleCount = Boolean.FALSE;
                }
            } catch (Throwable e) {
                if (Logger.checkOk(className, 10)) {
                    if (this.argsErrCnt > 0) {
                        this.argsErrCnt--;
                        Logger.println(className, 3600000, "getIdleCount: " +
                                e.getMessage() + ", hotfix: jboss_datasource_pool_enabled=false");
                    }
                }
            }
        }

        if (cache.hasGetAvailableCount != Boolean.FALSE) {
            try {
                idle = PoolObjectReflect.getInt(statistics, "getAvailableCount");
                cache.hasGetAvailableCount = Boolean.TRUE;
                return idle;
            } catch (NoSuchMethodException e) {
                if (isStartUpPeriod && cache.availableCountRetries < MAX_RETRIES) {
                    cache.availableCountRetries++;
                } else {
                    cache.hasGetAvailableCount = Boolean.FALSE;
                }
            } catch (Throwable e) {
                if (Logger.checkOk(className, 10)) {
                    if (this.argsErrCnt > 0) {
                        this.argsErrCnt--;
                        Logger.println(className, 3600000,
                                "getAvailableCount: " + e.getMessage() + ", hotfix: jboss_datasource_pool_enabled=false");
                    }
                }
            }
        }

        if (cache.hasGetIdleCount == Boolean.FALSE && cache.hasGetAvailableCount == Boolean.FALSE) {
            cache.isOldImpl = true;
        }

        return idle;
    }

    /**
     * Reset cache entries older than the cutoff time
    */


    private void resetOldCacheEntries(long cutoffTime) {
        // Each entry older than the cutoff gets every flag back to unknown, every retry counter to
        // 0 and a new timestamp. Example: a reset at hour 25 of uptime uses a cutoff of hour 1, so
        // a cache made at hour 0 is reset and one made at hour 2 waits for the next run. The
        // startup period is long over by then, so a getter that is still absent is marked FALSE at
        // its first miss.
        int resetCount = 0;
        int[] keys = cacheTimestampMap.keyArray();
        if (keys == null)
            return;

        for (int i = 0; i < keys.length; i++) {
            int key = keys[i];
            long timestamp = cacheTimestampMap.get(key);

            if (timestamp < cutoffTime) {
                MethodCache cache = methodCacheMap.get(key);
                // Timestamps whose MethodCache was already evicted are left unchanged and not
                // counted.
                if (cache != null) {
                    // Reset entries older than the cutoff
                        cache.inUseCountRetries = 0;
                        cache.activeCountRetries = 0;
                        cache.idleCountRetries = 0;
                        cache.availableCountRetries = 0;
                        cache.hasGetInUseCount = null;
                        cache.hasGetActiveCount = null;
                        cache.hasGetIdleCount = null;
                        cache.hasGetAvailableCount = null;
                        cache.isOldImpl = false;

                    // Refresh reset timestamp
                    cacheTimestampMap.put(key, System.currentTimeMillis());
                    resetCount++;
                }
            }
        }
        if (ConfPool.debug_pool_detail_enabled) {
            Logger.println("DBPOOL", className + ": Cache reset completed. Reset entries: " + resetCount);
        }
    }
}

/*
 * Gathers active and idle counts for pools registered in ConPool under a caller-given name. For
 * the name that equals custom_pool_id, the counts come from reflection calls whose method names
 * are read from ConfPool. For any other name, PluginCunstomPool fills a WrDBPoolResult instead.
 * Totals are added into the caller's maps, and when pool detail is on, a per-label table is passed
 * to DBPoolClassUtil.poolDetail.
 */
package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.plugin.PluginCunstomPool;
import valvadex.agent.plugin.WrDBPoolResult;
import valvadex.agent.trace.ConPool;
import valvadex.util.AnsiPrint;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class UserDefinedDbPool {

    /**
     * Shared across calls and pool names, and cleared at the start of a call only when pool detail
     * is enabled.
     */
    static StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
        protected CNT create(String key) {
            return new CNT();
        };
    };

    public static void process(String poolName, IntIntMap db_num_active, IntIntMap db_num_idle) {
        if (ConfPool.pool_detail_enabled) {
            detail.clear();
        }
        try {
            // The pool name's hash is the default key for totals, and it is registered with its
            // text before any pool is read.
            int poolHash = HashUtil.hash(poolName);
            DataTextAgent.dbc(poolHash, poolName);
            Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(poolName);
            while (poolEnum.hasMoreElements()) {
                Object pool = poolEnum.nextElement().get();
                if (pool == null)
                    continue;

                // Only the pool name that equals custom_pool_id takes the configured-reflection
                // path; every other name is handed to the plugin.
                if (ConfPool.custom_pool_id != null && ConfPool.custom_pool_id.equals(poolName)) {
                    String name = poolName;
                    int nameHash = poolHash;
                    try {
                        if (ConfPool.custom_pool_method_name != null) {
                            // When the configured method returns an id, this pool's counts are
                            // keyed by that id's hash instead of the pool name's.
                            String id = PoolObjectReflect.getStringNoException(pool, ConfPool.custom_pool_method_name);
                            if (id != null) {
                                name = id;
                                nameHash = HashUtil.hash(id);
                                DataTextAgent.dbc(nameHash, id);
                            }
                        }

                        int active = 0;
                        int idle = 0;
                        int total = 0;
                        if (StringUtil.isNotEmpty(ConfPool.custom_pool_method_active)) {
                            active = PoolObjectReflect.getInt(pool, ConfPool.custom_pool_method_active);
                        }
                        if (StringUtil.isNotEmpty(ConfPool.custom_pool_method_total)) {
                            total = PoolObjectReflect.getInt(pool, ConfPool.custom_pool_method_total);
                        }
                        // A positive total takes precedence over the idle method: a total of 20
                        // and 7 active give 13 idle. With a total of 0 or no total method, idle
                        // comes from the idle method or stays 0.
                        if (total > 0) {
                            idle = total - active;
                        } else {
                            if (StringUtil.isNotEmpty(ConfPool.custom_pool_method_idle)) {
                                idle = PoolObjectReflect.getInt(pool, ConfPool.custom_pool_method_idle);
                            }
                        }
                        db_num_active.add(nameHash, active);
                        db_num_idle.add(nameHash, idle);
                        if (ConfPool.pool_detail_enabled) {
                            detail.intern(name).add(active, idle);
                        }
                    } catch (Throwable e) {
                        // This catch is per pool, so a failing reflection call is logged while the
                        // other pools in the loop are still counted.
                        Logger.println("UserDefinedDbPool", 3600 * 1000,
                                AnsiPrint.green(e + ",hotfix: remove custom_pool_id=" + ConfPool.custom_pool_id));
                    }
                } else {
                    WrDBPoolResult result = new WrDBPoolResult();
                    PluginCunstomPool.process(poolName, pool, result);
                    // Negative values from the plugin are left out of the totals, but they still
                    // reach the detail table.
                    if (result.active >= 0) {
                        db_num_active.add(poolHash, result.active);
                    }
                    if (result.idle >= 0) {
                        db_num_idle.add(poolHash, result.idle);
                    }
                    if (ConfPool.pool_detail_enabled) {
                        String name = result.name == null ? poolName : result.name;
                        detail.intern(name).add(result.active, result.idle);
                    }
                }
            }

            if (ConfPool.pool_detail_enabled) {
                DBPoolClassUtil.poolDetail(poolName, detail);
            }
        } catch (Throwable e) {
            // Failures outside the per-pool catch, such as in the ConPool lookup, end the call and
            // skip poolDetail.
            Logger.println("UserDefinedDBPool", 10, e.toString());
        }
    }
}

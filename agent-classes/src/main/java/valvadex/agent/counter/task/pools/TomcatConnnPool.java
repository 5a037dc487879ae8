/*
 * Collects active and idle connection counts from Tomcat pool objects that ConPool tracks under
 * the className key, each held through a WeakReference. process resolves each live pool to a URL
 * label once and caches that label in poolUrlMap by identity hash. It then adds the pool's
 * getActive and getIdle values into the caller's maps under the label's hash. When pool detail is
 * on, it also builds a per-label table and hands it to DBPoolClassUtil.poolDetail.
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
import valvadex.util.StringUtil;

//tomcat 
public class TomcatConnnPool implements IConnPoolObject {

    /**
     * className is both the ConPool lookup key and the fallback label for pools that expose no
     * name.
     */
    public static String className = "TomcatConnnPool";
    static int classNameHash = HashUtil.hash(className);
    /**
     * Keyed by System.identityHashCode of a pool, so the reflective getName call and the dbc
     * registration run once per pool instead of on every pass.
     */
    private static IntKeyLinkedMap<IntString> poolUrlMap = new IntKeyLinkedMap<IntString>().setMax(100);

    @Override
    public String id() {
        return className;
    }

    /**
     * Returns false when disabled in config or when any Throwable escapes the pass, and true
     * otherwise; the two maps are only added to, so clearing them between passes is up to the
     * caller.
     */
    public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
        if (ConfPool.tomcat_pool_enabled == false) {
            return false;
        }
        // Built fresh on each call, so the detail table holds only the pools seen in this pass;
        // intern creates a CNT the first time a label is used.
        StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
            protected CNT create(String key) {
                return new CNT();
            };
        };
        try {
            Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
            while (poolEnum.hasMoreElements()) {
                Object pool = poolEnum.nextElement().get();
                // A pool that has already been garbage-collected leaves a cleared reference and is
                // skipped.
                if (pool == null)
                    continue;

                int poolHash = System.identityHashCode(pool);
                IntString jdbcUrl = poolUrlMap.get(poolHash);
                if (jdbcUrl == null) {
                    jdbcUrl = new IntString();
                    jdbcUrl.v2 = PoolObjectReflect.getStringNoException(pool, "getName");
                    if (jdbcUrl.v2 != null) {
                        // The name is passed through StringUtil.cutOut with '?' before hashing, so
                        // the hash and the registered text both use the trimmed form.
                        jdbcUrl.v2 = StringUtil.cutOut(jdbcUrl.v2, "?");
                        jdbcUrl.v1 = HashUtil.hash(jdbcUrl.v2);
                        DataTextAgent.dbc(jdbcUrl.v1, jdbcUrl.v2);
                    } else {
                        // Unnamed pools all share classNameHash, so two such pools with 3 and 5
                        // active connections are both added under that one key.
                        DataTextAgent.dbc(classNameHash, className);
                        jdbcUrl.v1 = classNameHash;
                        jdbcUrl.v2 = className;
                    }
                    poolUrlMap.put(poolHash, jdbcUrl);
                }

                int act = PoolObjectReflect.getInt(pool, "getActive");
                int idle = PoolObjectReflect.getInt(pool, "getIdle");
                db_num_active.add(jdbcUrl.v1, act);
                db_num_idle.add(jdbcUrl.v1, idle);
                if (ConfPool.pool_detail_enabled) {
                    detail.intern(jdbcUrl.v2).add(act, idle);
                    if (ConfPool.debug_pool_detail_enabled) {
                        Logger.println("DBPOOL", className + ": pool=" + jdbcUrl.v2 + " act=" + act + " idle=" + idle);
                    }
                }

            }
            if (ConfPool.pool_detail_enabled) {
                DBPoolClassUtil.poolDetail(className, detail);
            }
            return true;
        } catch (Throwable e) {
            Logger.println("TomcatConnnPool", 3600 * 1000, e + ",hotfix: tomcat_pool_enabled=false");
            return false;
        }
    }
}

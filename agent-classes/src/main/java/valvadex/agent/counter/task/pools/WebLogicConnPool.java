/*
 * Reads connection counts from WebLogic pool objects that ConPool tracks under classNameId.
 * nameMap maps a pool's identity hash to a name hash, and nameStrMap maps that name hash to its
 * text, so reflection is used only for pools that have no name yet. checkMap records when each
 * pool was named. Unavailable connections are counted as active and available ones as idle, and
 * both are added into the caller's maps under the name hash.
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

//weblogic connection pool
public class WebLogicConnPool implements IConnPoolObject {

    public static String classNameId = "WebLogicConnPool";

    private static int ok = 10;
    /**
     * nameMap holds identity hash to name hash, nameStrMap holds name hash to label text, and
     * checkMap holds identity hash to the millisecond time of the last naming.
     */
    private static IntIntLinkedMap nameMap = new IntIntLinkedMap().setMax(1000);
    private static IntKeyLinkedMap<String> nameStrMap = new IntKeyLinkedMap<String>().setMax(500);
    private static IntLongLinkedMap checkMap = new IntLongLinkedMap().setMax(1000);

    @Override
    public String id() {
        return classNameId;
    }

    public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {

        if (ConfPool.weblogic_pool_enabled == false) {
            return false;
        }

        StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
            protected CNT create(String key) {
                return new CNT();
            };
        };

        try {

            Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(classNameId);
            while (poolEnum.hasMoreElements()) {

                Object pool = poolEnum.nextElement().get();
                try {
                    if (pool == null)
                        continue;

                    int oHash = System.identityHashCode(pool);
                    int nameHash = nameMap.get(oHash);
                    // A name hash of zero is taken to mean the pool is not yet named. Naming runs
                    // only when the time recorded in checkMap is more than 21600000 ms (six hours)
                    // before now.
                    if (nameHash == 0) {
                        long now = System.currentTimeMillis();
                        long last = checkMap.get(oHash);
                        if (last + 21600000L < now) {
                            // The lookup falls back from getName to getURL and then to the pool's
                            // class name, so a label is always produced.
                            String poolName = PoolObjectReflect.getStringNoException(pool, "getName");
                            if (poolName == null) {
                                poolName = PoolObjectReflect.getStringNoException(pool, "getURL");
                                if (poolName == null) {
                                    poolName = pool.getClass().getName();
                                }
                            }
                            nameHash = HashUtil.hash(poolName);
                            DataTextAgent.dbc(nameHash, poolName);
                            nameStrMap.put(nameHash, poolName);
                            nameMap.put(oHash, nameHash);
                            checkMap.put(oHash, now);
                        }
                    }
                    // The getNumUnavailable value becomes the active count and the getNumAvailable
                    // value the idle count.
                    int numAct = PoolObjectReflect.getInt(pool, "getNumUnavailable");
                    int numIdle = PoolObjectReflect.getInt(pool, "getNumAvailable");
                    db_num_active.add(nameHash, numAct);
                    db_num_idle.add(nameHash, numIdle);
                    if (ConfPool.pool_detail_enabled) {
                        String name = nameStrMap.get(nameHash);
                        if (ConfPool.pool_detail_enabled) {
                            detail.intern(name).add(numAct, numIdle);
                            if (ConfPool.debug_pool_detail_enabled) {
                                Logger.println("DBPOOL", classNameId + ": pool=" + name + " act=" + numAct
                                        + " idle=" + numIdle);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Caught per pool, so a failing pool is logged and the loop goes on to the
                    // next one.
                    Logger.println("WebLogicConnPool", 3600 * 1000,
                            e.toString() + ",hotfix: weblogic_pool_enabled=false");
                }
            }
            if (ConfPool.pool_detail_enabled) {
                // Called once after all pools are read, with the table built during this call.
                DBPoolClassUtil.poolDetail(classNameId, detail);
            }
            return true;
        } catch (Throwable e) {
            // Only errors outside the per-pool catch, such as in the ConPool lookup, make process
            // return false.
            Logger.println("WebLogicConnPool", 3600 * 1000, e + ",hotfix: weblogic_pool_enabled=false");
            return false;
        }
    }
}

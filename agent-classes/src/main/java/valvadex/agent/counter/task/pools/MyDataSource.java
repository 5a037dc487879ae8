/*
 * Reports active and idle counts for pools registered under MyDataSource by reflecting getName,
 * getActive and getTotal on each live instance. Nothing is cached, so the name is read and its
 * hash registered on every cycle.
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

public class MyDataSource implements IConnPoolObject {
	public static String className = "MyDataSource";
	static int classNameHash = HashUtil.hash(className);

    public String id() {
        return className;
    }

    public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {
        if (false == ConfPool.counter_pool_enabled) {
            return false;
        }

        try {

            final StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
                @Override
                protected CNT create(String key) {
                    return new CNT();
                }
            };

            Enumeration<WeakReference<Object>> myDataSources = ConPool.getObjectEnum(className);
            while (myDataSources.hasMoreElements()) {
                WeakReference<Object> ref = myDataSources.nextElement();
                Object dataSource = ref.get();
                if (dataSource == null)
                    continue;
                // The hash of this name keys both the totals and the detail entry, and is passed
                // to DataTextAgent before the counts are read.
                String poolName = PoolObjectReflect.getStringNoException(dataSource, "getName");
                int poolHash = HashUtil.hash(poolName);
                DataTextAgent.dbc(poolHash, poolName);
                // A failure in either getInt call reaches the outer catch, so the whole cycle
                // returns false and later DataSources are not reported.
                int act = PoolObjectReflect.getInt(dataSource, "getActive");
                int tot = PoolObjectReflect.getInt(dataSource, "getTotal");
                // Idle is total minus active, floored at 0: total 10 with 4 active gives 6 idle,
                // while total 3 with 5 active gives 0.
                int idle = tot > act ? tot - act : 0;

                db_num_active.add(poolHash, act);
                db_num_idle.add(poolHash, idle);
                if (ConfPool.pool_detail_enabled) {
                    detail.intern(poolName).add(act, idle);
                    if (ConfPool.debug_pool_detail_enabled)
                        Logger.println("DBPOOL", className + ": pool=" + poolName + " act=" + act + " idle=" + idle);
                }
            }

            if (ConfPool.pool_detail_enabled) {
                DBPoolClassUtil.poolDetail(className, detail);
            }
            return true;
        } catch (Exception e) {
            Logger.println("MyDataSource", 3600000, e + ",hotfix: counter_pool_enabled=false");
            return false;
        }

    }
}

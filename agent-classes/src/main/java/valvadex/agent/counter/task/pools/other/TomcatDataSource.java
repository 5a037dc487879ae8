/*
 * Reads numActive and numIdle from the platform MBean server's DataSource beans, found with the
 * "*:type=DataSource,*" pattern. The counts are added into the caller's maps, keyed by the hash of
 * each source's URL or JNDI name. Matching beans are queried once and cached in dataSourceSet, and
 * a bean that fails to read is dropped from it.
 */
package valvadex.agent.counter.task.pools.other;

import java.lang.management.ManagementFactory;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.counter.task.pools.CNT;
import valvadex.agent.data.DataTextAgent;
import valvadex.util.CastUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.LinkedMap;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class TomcatDataSource {
    protected static LinkedMap<ObjectName, String> dataSourceSet = new LinkedMap<ObjectName, String>();

    /**
     * Set to true after the first call whether or not the query succeeded, so the bean set is
     * never rebuilt and a removed bean stays removed.
     */
    private static boolean initflag = false;

    /**
     * Static and cleared per call only when pool detail is on; labels match the text used for the
     * hash.
     */
    static StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
        protected CNT create(String key) {
            return new CNT();
        };
    };

    public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
        if (ConfPool.pool_detail_enabled) {
            detail.clear();
        }
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            if (initflag == false) {
                try {
                    Set<ObjectName> ds = server.queryNames(null, new ObjectName("*:type=DataSource,*"));
                    Iterator<ObjectName> itr = ds.iterator();

                    while (itr.hasNext()) {
                        ObjectName o = itr.next();
                        String jndi =StringUtil.strip(o.getKeyProperty("name"), '"');
                        dataSourceSet.put(o, jndi);
                    }
                } catch (Exception e) {
                    Logger.println("TomcatDataSource", e.toString());
                }
            }
            initflag = true;
            Enumeration<ObjectName> en = dataSourceSet.keys();
            while (en.hasMoreElements()) {
                ObjectName oi = en.nextElement();
                try {
                    String jndi = dataSourceSet.get(oi);
                    try {
                        // After the first failed read of the "url" attribute, urlOk stays false
                        // and every bean is labeled by its JNDI name from then on.
                        if (urlOk) {
                            jndi = CastUtil.cString(server.getAttribute(oi, "url"));
                        }
                    } catch (Exception e) {
                        urlOk = false;
                    }
                    int hash = HashUtil.hash(jndi);
                    DataTextAgent.dbc(hash, jndi);
                    int numActive = CastUtil.cint(server.getAttribute(oi, "numActive"));
                    int numIdle = CastUtil.cint(server.getAttribute(oi, "numIdle"));
                    if (ConfPool.pool_detail_enabled) {
                        detail.intern(jndi).add(numActive, numIdle);
                    }
                    db_num_active.add(hash, numActive);
                    db_num_idle.add(hash, numIdle);
                } catch (Exception e) {
                    // Any failure while reading a bean removes it for the rest of the run, because
                    // no rescan follows.
                    dataSourceSet.remove(oi);
                }
            }
            if (ConfPool.pool_detail_enabled) {
                DBPoolClassUtil.poolDetail("DataSource", detail);
            }
        } catch (Exception ee) {
            // Errors outside the per-bean catch end the call and skip poolDetail.
            Logger.println("TomcatDataSource", 3600 * 1000, ee.toString());
        }
    }

    static boolean urlOk = true;
}

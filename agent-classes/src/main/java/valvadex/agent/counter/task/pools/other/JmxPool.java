/*
 * Reads pool counts from MBeans on the platform MBean server whose names match the
 * ConfPool.jmx_pool_object pattern. process refreshes the cached set of matching names at most
 * every ten minutes. For each cached name it reads a URL attribute and the active and idle
 * attributes, and adds the counts into the caller's maps under the URL's hash. A bean whose counts
 * fail to read is dropped until the next refresh.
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
import valvadex.util.SystemUtil;

public class JmxPool {
    /**
     * Maps each matched ObjectName to its "name" key property with double quotes stripped, which
     * serves as the default label.
     */
    protected static LinkedMap<ObjectName, String> poolObjectNames = new LinkedMap<ObjectName, String>();

    /**
     * Static and reused across calls; it is cleared at the start of a call only when pool detail
     * is enabled.
     */
    static StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
        protected CNT create(String key) {
            return new CNT();
        };
    };
    /**
     * Time of the last successful scan. It starts at 0 so that the first call scans.
     */
    static long last_init = 0L;

    // diagnostic logging only during the first 30 minutes
    static long allowLogTime = System.currentTimeMillis() + 30 * 60 * 1000;

    public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
        // Skipped entirely on IBM JVMs and on Windows.
        if (SystemUtil.IS_JAVA_IBM || SystemUtil.IS_WINDOWS) {
            return;
        }
        if (ConfPool.pool_detail_enabled) {
            detail.clear();
        }
        long now = System.currentTimeMillis();
        boolean allowLogOk = now <= allowLogTime;

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // Rescans when more than 600000 ms have passed since last_init.
        if (now > last_init + 10 * 60 * 1000L) {
            try {
                if (allowLogOk) {
                    Logger.println("JMX-POOL", "search filter: " + ConfPool.jmx_pool_object);
                }

                // The map is emptied before the query runs. If the query throws, the method
                // returns with the map empty and last_init unchanged, so the next call scans
                // again.
                poolObjectNames.clear();
                Set<ObjectName> ds = server.queryNames(null, new ObjectName(ConfPool.jmx_pool_object));

                Iterator<ObjectName> itr = ds.iterator();
                while (itr.hasNext()) {
                    ObjectName o = itr.next();
                    String jndi =StringUtil.strip(o.getKeyProperty("name"), '"');

                    if (allowLogOk) {
                        Logger.println("JMX-POOL", "found name=" + jndi);
                    }

                    poolObjectNames.put(o, jndi);
                }
                last_init = System.currentTimeMillis();
                if (allowLogOk) {
                    Logger.println("JMX-POOL", "found #" + poolObjectNames.size());
                }
            } catch (Exception e) {
                Logger.println("JMX-POOL", "found err " + e);
                return;
            }
        }

        if (poolObjectNames.size() == 0) {
            return;
        }

        Enumeration<ObjectName> en = poolObjectNames.keys();

        while (en.hasMoreElements()) {
            ObjectName oi = en.nextElement();

            String url = null;
            int numActive = 0, numIdle = 0;
            try {
                String jndi = poolObjectNames.get(oi);
                try {
                    // url starts as the JNDI name, so it keeps that value when jmx_pool_attr_url
                    // is "none" or when reading the attribute fails.
                    url = jndi;

                    if ("none".equals(ConfPool.jmx_pool_attr_url) == false) {
                        url = CastUtil.cString(server.getAttribute(oi, ConfPool.jmx_pool_attr_url));
                    }

                } catch (Exception e) {
                    if (allowLogOk) {
                        Logger.println("JMX-POOL", "get url err " + e);
                    }
                }

                int hash = HashUtil.hash(url);

                DataTextAgent.dbc(hash, url);

                numActive = CastUtil.cint(server.getAttribute(oi, ConfPool.jmx_pool_attr_active));
                numIdle = CastUtil.cint(server.getAttribute(oi, ConfPool.jmx_pool_attr_idle));

                if (ConfPool.pool_detail_enabled) {
                    // Detail labels use the JNDI name when jmx_pool_dsname_enabled is set, but
                    // totals are always keyed by the URL hash.
                    if (ConfPool.jmx_pool_dsname_enabled) {
                        detail.intern(jndi).add(numActive, numIdle);
                    } else {
                        detail.intern(url).add(numActive, numIdle);
                    }
                }

                db_num_active.add(hash, numActive);
                db_num_idle.add(hash, numIdle);

            } catch (Exception e) {
                if (allowLogOk) {
                    Logger.println("JMX-POOL", url + " active/idle err " + e);
                }
                // A bean whose counts can't be read is removed and is not read again until a
                // ten-minute rescan refills the map.
                poolObjectNames.remove(oi);
            }
        }

        if (ConfPool.pool_detail_enabled) {
            DBPoolClassUtil.poolDetail("JmxPool", detail);
        }
    }

}

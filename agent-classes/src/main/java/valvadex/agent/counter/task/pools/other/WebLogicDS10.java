/*
 * Finds WebLogic JDBC connection pool runtime MBeans on the platform MBean server and uses them in
 * two ways. process adds each pool's NumUnavailable as active and NumAvailable as idle into the
 * caller's maps, keyed by the hash of its Name attribute. getJDBCRuntime copies every attribute of
 * those beans into a MapValue. Both depend on search having filled targetObjectNames, which
 * process triggers once after a startup delay, and mserver is created when first needed.
 */
package valvadex.agent.counter.task.pools.other;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Logger;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.CastUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

public class WebLogicDS10 {
    public static MBeanServer mserver = null;
    
    /**
     * Fills four parallel lists so that entry i of context, name, key and value describes one
     * attribute. If search hasn't run yet, the lists come back empty. When any filter is
     * non-empty, an attribute is kept only if its context, Name and attribute name each contain
     * their filter as a substring; an empty filter matches anything.
     */
    public static void getJDBCRuntime(MapValue result, String fContext, String fName, String fKey)
            throws Exception {
        ListValue contextLv = result.newList("context");
        ListValue nameLv = result.newList("name");
        ListValue keyLv = result.newList("key");
        ListValue valueLv = result.newList("value");

        if (targetObjectNames == null) {
            return;
        }
        if (mserver == null) {
            createMBeanSErver();
        }
        boolean hasFilter = StringUtil.isNotEmpty(fContext) || StringUtil.isNotEmpty(fName)
                || StringUtil.isNotEmpty(fKey);
        Iterator<ObjectName> itr = targetObjectNames.iterator();
        while (itr.hasNext()) {
            ObjectName o = itr.next();
            String ctx = o.toString();
            String name = o.getKeyProperty("Name");
            MBeanInfo f = mserver.getMBeanInfo(o);
            MBeanAttributeInfo[] af = f.getAttributes();
            for (int i = 0; i < af.length; i++) {
                String k = af[i].getName();
                // Each value is read before the filter test, so a read error reaches the caller
                // whatever the filters are.
                Object v = mserver.getAttribute(o, k);
                if (hasFilter == false || (has(ctx, fContext) && has(name, fName) && has(k, fKey))) {
                    contextLv.add(ctx);
                    nameLv.add(name);
                    keyLv.add(af[i].getName());
                    valueLv.add(CastUtil.cString(v));
                }
            }
        }
    }

    private static boolean has(String k, String filter) {
        if (StringUtil.isEmpty(filter)) {
            return true;
        }
        return k.contains(filter);
    }

    /**
     * Pools are read only once 300000 ms (five minutes) have passed since SysJMX.getStartTime().
     */
    static long enable_time = SysJMX.getStartTime() + 5 * 60 * 1000L;
    static Set<ObjectName> targetObjectNames = null;

    private static void search() {
        // Assigned before the query runs, so even a failed search leaves a non-null set and search
        // does not run again.
        targetObjectNames = new TreeSet<ObjectName>();
        try {
            if (mserver == null) {
                createMBeanSErver();
            }
            Set<ObjectName> ds = mserver.queryNames(null, new ObjectName("com.bea:*"));
            Iterator<ObjectName> itr = ds.iterator();

            while (itr.hasNext()) {
                ObjectName o = itr.next();
                try {
                    String objStr = o.toString();
                    if (objStr.indexOf("JDBCConnectionPoolRuntime") >= 0) {
                        try {
                            // Only beans whose NumAvailable attribute can be read are kept.
                            mserver.getAttribute(o, "NumAvailable");
                            targetObjectNames.add(o);
                        } catch (Exception ee) {
                            // The first such failure is kept in a system property and later ones
                            // don't overwrite it; the rethrow is caught by the surrounding catch,
                            // so the scan goes on to the next bean.
                            if (System.getProperty("valvadex.weblogic.e004") == null) {
                                System.setProperty("valvadex.weblogic.e004",
                                        o.toString() + " " + ee.toString());
                            }
                            throw ee;
                        }
                    }
                } catch (Exception e) {
                    // beans without readable pool counters are skipped
                }
            }
        } catch (Exception e) {
            // A failure of the whole query is recorded in a separate system property and leaves
            // the target set empty.
            System.setProperty("valvadex.weblogic.e003", e.toString());
        }
    }

    public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
        if (System.currentTimeMillis() < enable_time) {
            return;
        }
        try {
            if (targetObjectNames == null) {
                search();
            }
            if (mserver == null) {
                createMBeanSErver();
            }
            Iterator<ObjectName> itr = targetObjectNames.iterator();

            while (itr.hasNext()) {
                ObjectName o = itr.next();
                // Name is cast to String, and its hash keys both maps. An exception from any bean
                // ends this pass and is logged, so the beans after it are not read until the next
                // call.
                String poolName = (String) mserver.getAttribute(o, "Name");
                int hash = HashUtil.hash(poolName);
                DataTextAgent.dbc(hash, poolName);
                int active = CastUtil.cint(mserver.getAttribute(o, "NumUnavailable"));
                int idle = CastUtil.cint(mserver.getAttribute(o, "NumAvailable"));
                db_num_active.add(hash, active);
                db_num_idle.add(hash, idle);
            }
        } catch (Exception e) {
            Logger.println("WebLogicDS10", 3600 * 1000, e.toString());
        }
    }

    private static void createMBeanSErver() {
        mserver = ManagementFactory.getPlatformMBeanServer();
    }
}

/*
 * Collects connection-pool status into one MapValue as four parallel lists, "context", "name",
 * "key" and "value", where the same index in each list forms one row. When their ConfPool switches
 * are on, Tomcat DataSource MBeans and the WebLogic JDBC runtime are read first; then each pool
 * class key registered in ConPool is read through DBPoolClassUtil.readDbPoolStatus, and all
 * sources write into the same result. Each source catches and logs its own exception, so one
 * failing source does not stop the later ones. The three filters are substring matches on context,
 * name and key, and an empty filter matches everything.
 */
package valvadex.agent.control.ds;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.counter.task.pools.other.WebLogicDS10;
import valvadex.agent.trace.ConPool;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.CastUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringUtil;

public class ConnPoolStatusProxy {
    static Configure conf = Configure.getInstance();

    public static MapValue getDataSourceInfo(String fContext, String fName, String fKey) {

        MapValue result = new MapValue();

        ListValue context = result.newList("context");
        ListValue name = result.newList("name");
        ListValue key = result.newList("key");
        ListValue value = result.newList("value");

        if (context.size() > 0) {
            result = new MapValue();
            ListValue contextOut = result.newList("context");
            ListValue nameOut = result.newList("name");
            ListValue keyOut = result.newList("key");
            ListValue valueOut = result.newList("value");

            boolean hasFilter = StringUtil.isNotEmpty(fContext) || StringUtil.isNotEmpty(fName) || StringUtil.isNotEmpty(fKey);

            for (int i = 0; i < context.size(); i++) {
                if (hasFilter == false
                        || (has(i, context, fContext) && has(i, name, fName) && has(i, key, fKey))
                ) {
                    copy(i, context, contextOut);
                    copy(i, name, nameOut);
                    copy(i, key, keyOut);
                    copy(i, value, valueOut);
                }
            }

            return result;
        }
        // Tomcat failures are logged under A214 and WebLogic failures under A215; either way the
        // code goes on to the next source.
        if (ConfPool.tomcat_ds_enabled) {
            try {
                tomcat(result, fContext, fName, fKey);
            } catch (Exception e) {
                Logger.println("A214", 10, "tomcat_ds_enabled", e);
            }
        }
        if (ConfPool.weblogic_ds_enabled) {
            try {
                WebLogicDS10.getJDBCRuntime(result, fContext, fName, fKey);
            } catch (Exception e) {
                Logger.println("A215", 10, "weblogic_ds_enabled", e);
            }
        }


        // Each key names a pool class whose live instances ConPool tracks, and a failure is logged
        // per key, so one bad pool class does not hide the rest.
        StringEnumer en = ConPool.keys();
        while (en.hasMoreElements()) {
            final String poolKey = en.nextString();
            try {
                DBPoolClassUtil.readDbPoolStatus(poolKey, result, fContext, fName, fKey);
            } catch (Exception e) {
                Logger.println("A215", 10, poolKey + ":" + e, e);
            }
        }
        return result;
    }


    /**
     * Queries every MBean in any domain whose name has type=DataSource, then adds one row per
     * readable attribute, with the value turned into a trimmed string.
     */
    private static void tomcat(MapValue result, String fContext, String fName, String fKey) throws Exception {
        ListValue context = result.newList("context");
        ListValue name = result.newList("name");
        ListValue key = result.newList("key");
        ListValue value = result.newList("value");


        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        Set<ObjectName> ds = server.queryNames(null, new ObjectName("*:type=DataSource,*"));
        final Iterator<ObjectName> itr = ds.iterator();

        boolean hasFilter = StringUtil.isNotEmpty(fContext) || StringUtil.isNotEmpty(fName) || StringUtil.isNotEmpty(fKey);
        while (itr.hasNext()) {
            final ObjectName o = itr.next();
            String c = o.getKeyProperty("context");
            String n = o.getKeyProperty("name");
            // A missing context or name property becomes "" rather than null, so the filter's
            // contains call below always has a string.
            c = wrap(c);
            n = wrap(n);

            MBeanInfo mi = server.getMBeanInfo(o);

            MBeanAttributeInfo[] attrs = mi.getAttributes();
            for (int j = 0; j < attrs.length; j++) {
                if (attrs[j].isReadable()) {
                    try {
                        String k = attrs[j].getName();
                        // The value is read before anything is added, so an attribute whose read
                        // throws is skipped by the empty catch and adds no partial row.
                        String v = StringUtil.trimEmpty(CastUtil.cString(server.getAttribute(o, attrs[j].getName())));


                        if (hasFilter == false
                                || (has(c, fContext) && has(n, fName) && has(k, fKey))
                        ) {
                            context.add(c);
                            name.add(n);
                            key.add(k);
                            value.add(v);
                        }
                    } catch (Exception e) {    }
                }
            }
        }
    }

    /**
     * Returns "" for null, keeps a value that already starts with a double quote, and otherwise
     * adds quotes, e.g. /app becomes "/app". This puts quoted and unquoted ObjectName property
     * values into the same form.
     */
    private static String wrap(String c) {
        if (c == null) return "";
        if (c.startsWith("\"")) return c;
        return '"' + c + '"';
    }


    /**
     * Substring test, so the filter "pool" matches "myPool1"; an empty filter accepts any value.
     */
    private static boolean has(String k, String filter) {
        if (StringUtil.isEmpty(filter)) {
            return true;
        }
        return k.contains(filter);
    }

    public static void main(String[] args) {

    }

    /**
     * An index past the end of a shorter list reads as "", so it can only pass an empty filter.
     */
    private static boolean has(int i, ListValue list, String filter) {
        if (StringUtil.isEmpty(filter)) {
            return true;
        }
        String s = i < list.size() ? list.getString(i) : "";
        return s.indexOf(filter) >= 0;
    }

    /**
     * Adds "" when src is shorter, so dest still gets exactly one entry for the row.
     */
    private static void copy(int i, ListValue src, ListValue dest) {
        if (src.size() > i) {
            dest.add(src.get(i));
        } else {
            dest.add("");
        }
    }
}

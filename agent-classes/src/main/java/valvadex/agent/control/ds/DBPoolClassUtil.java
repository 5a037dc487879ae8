/*
 * Reads status from live connection-pool objects by reflection and sends per-pool counters as
 * tag-count packs. readDbPoolStatus walks the weakly held instances that ConPool keeps for a class
 * id and calls each public no-argument method that returns a number, a boolean or a String. It
 * adds one context/name/key/value row per method to the caller's lists. poolDetail takes the
 * active and idle counts for each pool and, depending on two config switches, sends one
 * db_pool_detail pack per pool, adds them to JavaXDBConPoolFold's shared pack, or does both.
 */
package valvadex.agent.control.ds;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashSet;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.pools.CNT;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.ConPool;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class DBPoolClassUtil {

    /**
     * Reflection would otherwise invoke any of these methods on every pool object whenever it
     * takes no arguments and returns an accepted type; it covers Object methods that getMethods
     * also returns, getPassword, and methods such as purge, fill or testAllIdle.
     */
    private static HashSet<String> ignore = new HashSet<String>();

    static {
        ignore.add("toString");
        ignore.add("hashCode");
        ignore.add("getClass");
        ignore.add("getGroups");
        ignore.add("getResources");

        ignore.add("getConnection");
        ignore.add("getLogWriter");
        ignore.add("getPassword");
        ignore.add("purge");
        ignore.add("purgeOnReturn");
        ignore.add("testAllIdle");
        ignore.add("dump");
        ignore.add("fill");
        ignore.add("removeAbandoned");
    }

    static Configure conf = Configure.getInstance();

    public static void readDbPoolStatus(String classId, MapValue result, String fContext, String fName, String fKey) throws Exception {
        ListValue contextLv = result.internList("context");
        ListValue nameLv = result.internList("name");
        ListValue keyLv = result.internList("key");
        ListValue valueLv = result.internList("value");

        Configure conf = Configure.getInstance();

        // The pool objects are held through weak references, so an instance that has been garbage
        // collected yields null and is skipped below.
        Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(classId);
        if (ConPool.isEmpty(poolEnum)) {
            return;
        }
        boolean hasFilter = StringUtil.isNotEmpty(fContext) || StringUtil.isNotEmpty(fName) || StringUtil.isNotEmpty(fKey);

        try {
            while (poolEnum.hasMoreElements()) {
                Object o = poolEnum.nextElement().get();
                if (o == null) continue;

                // Combining the class name with hashCode, e.g. SomePool(1234), gives each instance
                // of the same class its own row name.
                String className = o.getClass().getName() + "(" + o.hashCode() + ")";
                // for HikariPool, also record its toString() under the key "name"
                if (isHikariPool(o.getClass().getName())) {
                    contextLv.add(classId);
                    nameLv.add(className);
                    keyLv.add("name");
                    valueLv.add(o.toString());
                }
                Method[] methods = o.getClass().getMethods();
                for (int i = 0; i < methods.length; i++) {
                    // getMethods returns only public methods, inherited ones included, and only
                    // those with no parameters can be called without arguments.
                    if (methods[i].getParameterTypes().length > 0) {
                        continue;
                    }
                    String methodName = methods[i].getName();
                    // Both the fixed set and the configurable dbpool_ignore_method list are
                    // checked.
                    if (ignore.contains(methodName)
                            || conf.dbpool_ignore_method.contains(methodName)) {
                        continue;
                    }
                    if (isRtnOk(methods[i].getReturnType()) == false) {
                        continue;
                    }
                    try {
                        // The class id is matched against the context filter, the instance label
                        // against the name filter and the method name against the key filter.
                        if (hasFilter == false
                                || (has(classId, fContext) && has(className, fName) && has(methodName, fKey))
                        ) {
                            contextLv.add(classId);
                            nameLv.add(className);
                            keyLv.add(methodName);
                            try {
                                // If the call fails with one of the two caught exceptions, that
                                // exception's text becomes the value, so the row still gets a
                                // value.
                                Object v = methods[i].invoke(o);
                                valueLv.add(CastUtil.cString(v));
                            } catch (InvocationTargetException re) {
                                valueLv.add(re.toString());
                            } catch (IllegalAccessException re) {
                                valueLv.add(re.toString());
                            }
                        }
                    } catch (Throwable e) {
                        // Logged per method as e1, so the loop moves on to the next method.
                        Logger.println("A219", 10, "e1 " + methodName + " " + e, e);
                    }
                }
            }
        } catch (Throwable t) {
            // An error outside the per-method block ends the walk over the remaining instances of
            // this class id.
            Logger.println("A219", 10, "e2 " + t, t);
        }
    }


    private static boolean isHikariPool(String name) {
        return name.equals("com.zaxxer.hikari.pool.HikariPool");
    }

    /**
     * Accepts int, long, float, double and boolean in primitive or boxed form, plus String; short,
     * byte, char, Object and collections are all rejected.
     */
    private static boolean isRtnOk(Class<?> rt) {
        if (rt == int.class || rt == Integer.class
                || rt == long.class || rt == Long.class
                || rt == float.class || rt == Float.class
                || rt == double.class || rt == Double.class
                || rt == boolean.class || rt == Boolean.class
                ) {
            return true;
        }
        if (rt == String.class) {
            return true;
        }
        return false;
    }


    private static boolean has(String k, String filter) {
        if (StringUtil.isEmpty(filter)) {
            return true;
        }
        return k.contains(filter);
    }

    /**
     * Returns at once for a null or empty map; the two flags are independent, so neither, one or
     * both output paths may run.
     */
    public static void poolDetail(String classId, StringKeyLinkedMap<CNT> pool) {
        if (pool == null || pool.size() == 0) return;

        //origin.
        if (conf.tagcount_subset_v1_enabled) {
            orgin(classId, pool);
        }
        //new v2
        if (conf.tagcount_subset_v2_enabled) {
            JavaXDBConPoolFold.prepare(classId, pool);
        }
    }

    /**
     * Sends one pack per pool key at once. The time is rounded down to a 5-second boundary, e.g.
     * 1234567 ms becomes 1230000. okindName and onodeName are added only when set, oname always.
     */
    private static void orgin(String classId, StringKeyLinkedMap<CNT> pool) {
        StringEnumer en = pool.keys();
        while (en.hasMoreElements()) {
            String key = en.nextString();
            CNT cnt = pool.get(key);
            TagCountPack pk = new TagCountPack();
            pk.category = "db_pool_detail";
            pk.time = DateUtil.now() / 5000 * 5000;
            if (StringUtil.isNotEmpty(conf.OKIND_NAME)) {
                pk.putTag("okindName", conf.OKIND_NAME);
            }
            if (StringUtil.isNotEmpty(conf.ONODE_NAME)) {
                pk.putTag("onodeName", conf.ONODE_NAME);
            }

            pk.putTag("oname", SecurityMaster.getInstance().ONAME);

            pk.putTag("pool", key);
            pk.putTag("class", classId);
            pk.put("act", cnt.act);
            pk.put("idle", cnt.idle);
            DataPackSender.send(pk);
        }
    }

}

/*
 * Holds process-wide settings for active-stack and async-stack collection as public static fields.
 * Static blocks set the defaults at class load, and apply(Configure) overwrites them from
 * configuration. The async parking setting is kept both as its raw string and as a parsed
 * StackItem list. build creates that list and isEmptyOrParking reads it, and apply rebuilds it
 * only when the string changes.
 */
package valvadex.agent.conf;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.util.ObjectUtil;
import valvadex.util.StrMatch;
import valvadex.util.StringUtil;

public class ConfActiveStack {

    public static boolean active_stack_enabled;
    public static int active_stack_count;
    public static int active_stack_second;
    public static int active_callstack_depth;
    public static boolean auto_active_stack_count;
    public static boolean active_stack_zip_enabled;
    public static boolean active_stack_thread_name_enabled;
    public static boolean active_stack_perfx_enabled;

    static {
        active_stack_enabled = true;
        active_stack_count = 50;
        active_stack_second = 10;
        active_callstack_depth = 50;
        auto_active_stack_count = true;
        active_stack_zip_enabled = true;
        active_stack_thread_name_enabled = false;
        active_stack_perfx_enabled = false;
    }

    public static boolean async_stack_enabled;
    public static int async_stack_count;
    public static int async_stack_second;
    public static int async_callstack_depth;
    public static boolean async_stack_thread_name_enabled;
    public static String async_thread_match;
    public static StrMatch[] _async_thread_match_set;

    static {
        async_stack_enabled = false;
        async_stack_count = 50;
        async_stack_second = 10;
        async_callstack_depth = 50;
        async_stack_thread_name_enabled = true;
    }

    public static String async_thread_parking_stack;
    /**
     * Replaced as a whole by apply and never edited in place, so isEmptyOrParking always iterates
     * a complete list.
     */
    private static List<StackItem> _async_thread_parking_;

    static {
        async_thread_match = "";
        _async_thread_match_set = new StrMatch[0];
        async_thread_parking_stack = "0:jdk.internal.misc.Unsafe.park,0:sun.misc.Unsafe.park,0:java.lang.Object.wait";
        // Must run after async_thread_parking_stack is assigned just above, otherwise build would
        // receive null and return an empty list.
        _async_thread_parking_ = build(async_thread_parking_stack);
    }

    public static void apply(Configure conf) {
        active_stack_enabled = conf.getBoolean("active_stack_enabled", true);
        active_stack_zip_enabled = conf.getBoolean("active_stack_zip_enabled", true);
        active_stack_second = conf.getInt("active_stack_second", 10);
        active_stack_count = conf.getInt("active_stack_count", 50);
        // Without an explicit auto_active_stack_count, the default is
        // conf.hasNotKey("active_stack_count"), so the auto flag depends on whether a count was
        // configured.
        auto_active_stack_count = conf.getBoolean("auto_active_stack_count", conf.hasNotKey("active_stack_count"));
        active_stack_thread_name_enabled = conf.getBoolean("active_stack_thread_name_enabled", false);
        // Falls back to trace_active_callstack_depth, then to 50, when active_callstack_depth is
        // not set.
        active_callstack_depth = conf.getInt("active_callstack_depth",
                conf.getInt("trace_active_callstack_depth", 50));
        active_stack_perfx_enabled = conf.getBoolean("active_stack_perfx_enabled", false);

        async_stack_enabled = conf.getBoolean("async_stack_enabled", false);
        async_stack_count = conf.getInt("async_stack_count", 50);
        async_stack_second = conf.getInt("async_stack_second", 10);
        async_callstack_depth = conf.getInt("async_callstack_depth", 50);
        async_stack_thread_name_enabled = conf.getBoolean("async_stack_thread_name_enabled", true);
        async_thread_match = conf.getValue("async_thread_match", "");
        // The same key feeds both the raw string and a StrMatch array split on commas.
        _async_thread_match_set = conf.getStrMatchArray("async_thread_match", "", ",");

        String value = conf.getValue("async_thread_parking_stack",
                "0:jdk.internal.misc.Unsafe.park,0:sun.misc.Unsafe.park,0:java.lang.Object.wait");
        // Rebuilding only on a changed string keeps the existing parsed list when apply is called
        // again with the same value.
        if (ObjectUtil.equals(value, async_thread_parking_stack) == false) {
            async_thread_parking_stack = value;
            _async_thread_parking_ = build(value);
        }

    }

    /**
     * Parses comma-separated idx:class.method entries, splitting at the last dot, so
     * "0:sun.misc.Unsafe.park" gives idx 0, class1 "sun.misc.Unsafe" and method "park". Null input
     * yields an empty list. An entry is dropped, and any exception it raises is swallowed, if it
     * lacks two tokens, has a non-integer index or has no dot past position 0.
     */
    private static ArrayList<StackItem> build(String v) {
        ArrayList<StackItem> set = new ArrayList<StackItem>();
        try {
            if (v != null) {
                String[] words = StringUtil.tokenizer(v, ",");
                for (String line : words) {
                    line = StringUtil.trimToEmpty(line);
                    String[] tokens = StringUtil.divKeyValue(line, ":");
                    if (tokens.length == 2) {
                        try {
                            StackItem m = new StackItem();
                            m.idx = Integer.parseInt(tokens[0]);

                            String classMethod = tokens[1];
                            int p = classMethod.lastIndexOf(".");
                            if (p > 0) {
                                m.class1 = classMethod.substring(0, p);
                                m.method = classMethod.substring(p + 1);
                                set.add(m);
                            }

                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return set;
    }

    /**
     * Returns true for a null or empty trace, or when any parsed parking item's isOk accepts it;
     * with an empty parking list, only null or empty traces return true.
     */
    public static boolean isEmptyOrParking(StackTraceElement[] se) {
        if (se == null || se.length == 0) {
            return true;
        }
        for (StackItem m : _async_thread_parking_) {
            if (m.isOk(se)) {
                return true;
            }
        }

        return false;

    }
}

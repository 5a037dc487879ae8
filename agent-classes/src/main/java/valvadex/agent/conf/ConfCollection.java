/*
 * Holds settings for reading collection holders as static fields, with defaults set at class load
 * and overwritten by apply from configuration using the same defaults.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfCollection {

    public static int collection_holder_read_max;
    static {
        collection_holder_read_max = 100;
    }

    /**
     * Both holder lists default to the empty string, in the initializer and in apply.
     */
    public static String collection_static_holders = "";

    public static String collection_nonstatic_holders = "";

    public static boolean collection_zero_size_included;
    public static boolean debug_collection_read;
    static {
        collection_zero_size_included = true;
        debug_collection_read = false;
    }

    public static void apply(Configure conf) {
        collection_holder_read_max = conf.getInt("collection_holder_read_max", 100);
        collection_static_holders = conf.getValue("collection_static_holders", "");
        collection_nonstatic_holders = conf.getValue("collection_nonstatic_holders", "");
        collection_zero_size_included = conf.getBoolean("collection_zero_size_included", true);
        debug_collection_read = conf.getBoolean("debug_collection_read", false);
    }
}

/*
 * Caches values by string key in a size-capped map, but holds each value only weakly, so it may
 * disappear once unreferenced elsewhere; entries also carry a wall-clock timestamp for age checks.
 */
package valvadex.agent.api;

import java.lang.ref.WeakReference;

import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;

public class WeakRepository {
    private static class Bucket {
        public Bucket(Object data) {
            this.data = new WeakReference<Object>(data);
        }
        long time = System.currentTimeMillis();
        WeakReference<Object> data;
    }

    private static StringKeyLinkedMap<Bucket> entry = new StringKeyLinkedMap<Bucket>()
            .setMax(1000);

    public static Object get(String key) {
    	Bucket b = entry.get(key);
        // Returns null both for a missing key and for a value already collected.
        return b == null ? null : b.data.get();
    }

    public Object get(String key, long time) {
    	Bucket b = entry.get(key);
        if (b == null)
            return null;
        // Uses currentTimeMillis, so a clock change shifts every entry's apparent age.
        if (b.time + time < System.currentTimeMillis())
            return null;
        return b.data.get();
    }

    public static void put(String key, Object value) {
        entry.put(key, new Bucket(value));
    }

    public static void remove(String key) {
        entry.remove(key);
    }

    public static void expire(long time) {
        long now = System.currentTimeMillis();

        StringEnumer en = entry.keys();
        while (en.hasMoreElements()) {
            String key = en.nextString();
            Bucket b = entry.get(key);
            // Also drops buckets whose referent is gone, even if they are still young.
            if (b.data.get() == null || b.time + time < now) {
                entry.remove(key);
            }
        }
    }
}

/*
 * Keeps a process-wide, size-capped cache of values by string key, each stamped with its creation
 * time in milliseconds so readers and a sweep can drop stale entries.
 */
package valvadex.agent.api;

import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;

public class Repository {
	private static class Bucket {
        public Bucket(Object data) {
            this.data = data;
        }
        /**
         * Milliseconds from the monotonic nanoTime clock, taken when the bucket is made, so each
         * put restarts the entry's age.
         */
        long time = System.nanoTime() / (1000 * 1000);
        Object data;
    }

    private static StringKeyLinkedMap<Bucket> entry = new StringKeyLinkedMap<Bucket>()
            .setMax(1000);

    public static Object get(String key) {
    	Bucket b = entry.get(key);
        return b == null ? null : b.data;
    }

    public Object get(String key, long time) {
    	Bucket b = entry.get(key);
        if (b == null)
            return null;
        // Stale when older than time ms: stored at 1000, time 500, read at 1600 gives 1500 < 1600,
        // so null.
        if (b.time + time < System.nanoTime() / (1000 * 1000))
            return null;
        return b.data;
    }

    public static void put(String key, Object value) {
        entry.put(key, new Bucket(value));
    }

    public static void remove(String key) {
        entry.remove(key);
    }

    public static void expire(long time) {
        long now = System.nanoTime() / (1000 * 1000);

        StringEnumer en = entry.keys();
        while (en.hasMoreElements()) {
            String key = en.nextString();
            Bucket b = entry.get(key);
            if (b.time + time < now) {
                entry.remove(key);
            }
        }
    }
}

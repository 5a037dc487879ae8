package valvadex.agent.trace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;

/**
 * Connection pool objects by pool class id, weakly held so a pool that is gone is not kept alive.
 */
public class ConPool {
	private static StringKeyLinkedMap<List<WeakReference<Object>>> pools = new StringKeyLinkedMap<List<WeakReference<Object>>>();

	public static StringEnumer keys() {
		return pools.keys();
	}

	/** A copy of the pools registered under key, or null when there are none. */
	public static Enumeration<WeakReference<Object>> getObjectEnum(String key) {
		List<WeakReference<Object>> list = pools.get(key);
		if (list == null)
			return null;
		synchronized (list) {
			return Collections.enumeration(new ArrayList<WeakReference<Object>>(list));
		}
	}

	public static boolean isEmpty(Enumeration<WeakReference<Object>> en) {
		return en == null || en.hasMoreElements() == false;
	}
}

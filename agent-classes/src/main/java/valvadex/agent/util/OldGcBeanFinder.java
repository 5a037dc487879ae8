/*
 * Picks the garbage collector bean taken to be the old-generation one: the one with the fewest
 * collections. The choice is cached only when it is unambiguous.
 */
package valvadex.agent.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

public class OldGcBeanFinder {
	private static GarbageCollectorMXBean oldGenGcBean = null;
	/**
	 * Sums collection counts over all collectors, skipping -1, which marks an undefined count.
	 */
	private static long getGCCount() {
		long tot=0;
		for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
			long count = gcBean.getCollectionCount();
			if (count !=-1) {
				tot += count;
			}
		}
		return tot;
	}
	
	private final static Object lock = new Object();

	/**
	 * E.g. counts young 120 and old 3: the old bean is chosen. An equal count with the current
	 * best clears found, and a lower count found later sets it again.
	 */
	public static GarbageCollectorMXBean getMXBean() {
		if (null != oldGenGcBean)
			return oldGenGcBean;
		
		synchronized (lock) {
			if (null != oldGenGcBean) {
				return oldGenGcBean;
			}

			GarbageCollectorMXBean candidateGcBean = null;
			long candidateGcCount = 0;
			boolean found = false;
			long totGcCount = getGCCount();
			for (GarbageCollectorMXBean curGcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
				long curGcCount = curGcBean.getCollectionCount();
				if (null == candidateGcBean || candidateGcCount > curGcCount) {
					candidateGcBean = curGcBean;
					candidateGcCount = curGcCount;
					found = true;

				} else {
					if (candidateGcCount == curGcCount) {
						found = false;
					}
					continue;
				}

			}

			// Caches the pick only if no collection happened during the scan and there was no tie.
			// Otherwise the candidate is returned uncached, so the next call chooses again.
			if (getGCCount() == totGcCount  && found == true) {
				oldGenGcBean = candidateGcBean;
				return oldGenGcBean;
			}
			return candidateGcBean;
		}
	}
}

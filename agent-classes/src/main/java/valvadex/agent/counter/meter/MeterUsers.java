/*
 * Estimates concurrent users. Each userid maps to the time it was last seen, in a table capped at
 * 70000 entries. getRealtimeUsers drops ids idle longer than wclient_thinktime_max and feeds the
 * rest into a HyperLogLog for an approximate distinct count. Ids are recorded only when
 * ConfUser.wclient_enabled is set and the id is non-zero.
 */
package valvadex.agent.counter.meter;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfUser;
import valvadex.util.KeyGen;
import valvadex.util.LongLongLinkedMap;
import valvadex.util.SysJMX;
import valvadex.util.cardinality.HyperLogLog;

public class MeterUsers {

	public static LongLongLinkedMap users = new LongLongLinkedMap(1001, 1).setMax(70000);
	static Configure conf = Configure.getInstance();

	public static void add(long userid) {
		if (userid != 0) {
			if (ConfUser.wclient_enabled) {
				users.putLast(userid, System.currentTimeMillis());
			}
		}
	}

	public static void addActive(long userid) {
		if (userid != 0) {
			if (ConfUser.wclient_enabled) {
				users.put(userid, System.currentTimeMillis());
			}
		}
	}

	public synchronized static HyperLogLog getRealtimeUsers() {
		long max_think_time = ConfUser.wclient_thinktime_max;

		long now = System.currentTimeMillis();

		HyperLogLog loglog = new HyperLogLog();
		// An empty table returns a new estimator with nothing offered to it.
		if (users.size() == 0)
			return loglog;
		try {
			Enumeration<LongLongLinkedMap.LongLongLinkedEntry> en = users.entries();
			while (en.hasMoreElements()) {
				LongLongLinkedMap.LongLongLinkedEntry e = en.nextElement();
				if (now - e.getValue() > max_think_time) {
					// Expired ids are removed as they are found, so the table shrinks during the
					// scan.
					users.remove(e.getKey());
				} else {
					loglog.offer(e.getKey());
				}
			}
		} catch (Throwable t) {
			// On failure this logs the error and returns the estimate built so far.
			Logger.println("A211", 10, "METER-USERS " + t);
		}
		return loglog;
	}

	public static void main(String[] args) throws InterruptedException {

		// Fills the table past its 70000 cap, then prints the CPU milliseconds taken by 100 more
		// adds and by one getRealtimeUsers scan, followed by the estimated user count.
		for (int i = 1; i <= 100000; i++) {
			add(KeyGen.next());
		}
		long cpu1 = SysJMX.getCurrentThreadCPUnano();

		for (int i = 1; i <= 100; i++) {
			add(KeyGen.next());
		}
		long cpu2 = SysJMX.getCurrentThreadCPUnano();
		HyperLogLog log = getRealtimeUsers();
		long cpu3 = SysJMX.getCurrentThreadCPUnano();

		Thread.sleep(1000);
		System.out.println((cpu2 - cpu1) / 1000000);
		System.out.println((cpu3 - cpu2) / 1000000);
		System.out.println("user : " + log.cardinality());
	}

}

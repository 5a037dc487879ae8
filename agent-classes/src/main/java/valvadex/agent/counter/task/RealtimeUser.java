/*
 * When wclient_enabled is on and realtime_interval is 5000, each process call sends the
 * realtime-user HyperLogLog as a RealtimeUserPack1. The pack holds the estimated cardinality and
 * the raw bytes.
 */
package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfUser;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.RealtimeUserPack1;
import valvadex.util.cardinality.HyperLogLog;

public class RealtimeUser implements ICounterTask {
	public RealtimeUser() {
		MeterUsers.getRealtimeUsers();
	}

	Configure conf = Configure.getInstance();

	public void process(CounterPack1 p) {
		if (ConfUser.wclient_enabled == false)
			return;
		// In this task collection runs only when realtime_interval equals exactly 5000.
		if (conf.realtime_interval == 5000)
			collectRealtimeUser(p.time);

	}

	/**
	 * Does nothing when no HyperLogLog is available. Otherwise the user limit is refreshed first,
	 * so a server-changed wclient_max_count applies from this call on.
	 */
	public static void collectRealtimeUser(long time) {

		HyperLogLog hll = MeterUsers.getRealtimeUsers();
		if (hll == null)
			return;

		// apply server changed max-count value
		MeterUsers.users.setMax(ConfUser.wclient_max_count);

		RealtimeUserPack1 pk = new RealtimeUserPack1();

		pk.time = time;
		pk.cadinality = (int) hll.cardinality();
		pk.logbits = hll.getBytes();

		DataPackSender.send(pk);

		// A pending ConfUser log message is printed once and cleared.
		if (ConfUser.log != null) {
			Logger.green(ConfUser.log);
			ConfUser.log = null;
		}
	}

}

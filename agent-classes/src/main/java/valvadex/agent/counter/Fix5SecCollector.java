/*
 * Runs a daemon thread that wakes at each 5-second wall-clock boundary. When realtime_interval is
 * below 5000, it takes and resets the hit maps of both meter services, sends each stamped with the
 * boundary time, and collects realtime users. Otherwise it only keeps the timing.
 */
package valvadex.agent.counter;

import valvadex.agent.Configure;
import valvadex.agent.counter.meter.tx.MeterService;
import valvadex.agent.counter.meter.tx.MeterServiceBackground;
import valvadex.agent.counter.task.RealtimeUser;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.AbstractPack;
import valvadex.util.ThreadUtil;

public class Fix5SecCollector extends Thread {
	private static Fix5SecCollector instance;

	public final static synchronized Fix5SecCollector getInstance() {
		if (instance == null) {
			instance = new Fix5SecCollector();
			instance.setName("ValvaDex-CountCollector-5Sec");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public void run() {
		MeterService meterService = MeterService.getInstance();
		MeterServiceBackground meterServiceBackground = MeterServiceBackground.getInstance();
		Configure conf = Configure.getInstance();
		int t5sec = 5000;
		long next = t5sec + System.currentTimeMillis() / t5sec * t5sec;
		while (true) {
			long now = System.currentTimeMillis();
			while (now < next) {
				ThreadUtil.sleep(50);
				now = System.currentTimeMillis();
			}
			now = now / t5sec * t5sec;
			next = now + t5sec;
			// At 5000 or more, this thread sends nothing.
			if (conf.realtime_interval < t5sec) {
				AbstractPack hitmap = meterService.getAndResetHitMap().getPack(now);
				DataPackSender.sendHitMap(hitmap);
				hitmap = meterServiceBackground.getAndResetHitMap().getPack(now);
				DataPackSender.sendHitMap(hitmap);
				
				RealtimeUser.collectRealtimeUser(now);
			}
			// Resting 3 s after each boundary means 50 ms polling resumes about 2 s before the
			// next one.
			ThreadUtil.sleep(3000);
		}
	}

}

/*
 * When pool counting is enabled, it lets HikariPoolCollector fill the counter pack, then adds the
 * idle and active connection maps held by DBConCountCollectorThread.
 */
package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.hikari.HikariPoolCollector;
import valvadex.agent.counter.task.pools.DBConCountCollectorThread;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.IntIntMap;

public class ResDBCount implements ICounterTask {
	Configure conf = Configure.getInstance();
	DBConCountCollectorThread counter = DBConCountCollectorThread.getInstance();
	
	@Override
	public void process(CounterPack1 p) {
		if (ConfPool.counter_pool_enabled == false) {
			return;
		}
		
		// for HikariPool
		HikariPoolCollector.process(p);
		
		IntIntMap idle = counter.db_num_idle;
		IntIntMap act = counter.db_num_active;

		// Maps are added only when both are present. A pack with no map takes the collector's map
		// object itself; an existing map gets the entries merged in with putAll.
		if (act != null && idle != null) {
			if (p.db_num_idle == null) {
				p.db_num_idle = idle;
			} else {
				p.db_num_idle.putAll(idle);
			}
			
			if (p.db_num_active == null) {
				p.db_num_active = act;
			} else {
				p.db_num_active.putAll(act);
			}
		} 
	}
	
}

/*
 * Contract for pool readers: id names one, process adds its counts.
 */
package valvadex.agent.counter.task.pools;

import valvadex.util.IntIntMap;

public interface IConnPoolObject {
	public String id();

	public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle);
}

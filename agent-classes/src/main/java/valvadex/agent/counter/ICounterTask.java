/*
 * Contract for one counter contribution: process fills the tick's shared pack.
 */
package valvadex.agent.counter;

import valvadex.lang.pack.CounterPack1;

public interface ICounterTask {
	public void process(CounterPack1 p);
}

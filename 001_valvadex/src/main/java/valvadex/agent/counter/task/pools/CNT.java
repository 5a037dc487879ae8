package valvadex.agent.counter.task.pools;

/** Active and idle connections of one pool. */
public class CNT {
	public int act;
	public int idle;
}

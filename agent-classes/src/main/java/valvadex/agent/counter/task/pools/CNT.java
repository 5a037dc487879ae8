package valvadex.agent.counter.task.pools;

/** Active and idle connections of one pool. */
public class CNT {
	public int act;
	public int idle;

	/**
	 * This is called once per DataSource, so one CNT sums all pools that share a name.
	 */
	public void add(int act, int idle) {
		this.act += act;
		this.idle += idle;
	}
}

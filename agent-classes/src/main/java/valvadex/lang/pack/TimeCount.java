package valvadex.lang.pack;

/**
 * Count, error count and time sum of one key in a statistics table.
 */
public class TimeCount {
	public int count;
	public int error;
	public long time;
}

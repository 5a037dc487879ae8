package valvadex.perfx.plugin;

/**
 * Wraps one plugin with its last run time and failure count; isTooManyFail turns true at the
 * eleventh recorded failure, after which the executor skips the plugin.
 */
public class PerfXRun {
	private IPerfX perfx;
	private int fail;
	private long last_exe_time;

	public PerfXRun(IPerfX perfx) {
		this.perfx = perfx;
	}

	public void process() {
		perfx.process();
	}

	public int getInterval() {
		return perfx.interval();
	}

	public long getLastRunTime() {
		return last_exe_time;
	}

	public void setLastRunTime(long tm) {
		this.last_exe_time = tm;
	}

	public void addFail() {
		fail++;
	}

	public int getFail() {
		return fail;
	}

	public boolean isTooManyFail() {
		return fail > 10;
	}
}

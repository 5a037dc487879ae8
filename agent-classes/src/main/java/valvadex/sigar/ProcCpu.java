/*
 * Holds one process's CPU figures, times and a usage percent, as public fields set by its user.
 */
package valvadex.sigar;

public class ProcCpu {

	public long total;

	/**
	 * usage percent
	 */
	public double percent;

	/**
	 * Kernel time
	 */
	public long sys;

	/**
	 * User time
	 */
	public long user;

	/**
	 * Prints percent first and total last, which differs from declaration order.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[percent=");
		buffer.append(this.percent);
		buffer.append(", sys=");
		buffer.append(this.sys);
		buffer.append(", user=");
		buffer.append(this.user);
		buffer.append(", total=");
		buffer.append(this.total);
		buffer.append(']');
		return buffer.toString();
	}
}

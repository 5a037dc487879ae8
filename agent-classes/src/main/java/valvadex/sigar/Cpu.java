/*
 * Holds one snapshot of CPU time counters as public long fields, set directly by whoever fills it,
 * with a toString that prints them. Nothing here derives one field from another.
 */
package valvadex.sigar;

public class Cpu extends Object {

	/**
	 * Total CPU time.
	 */
	public long total;

	/**
	 * kernel time.
	 */
	public long sys;

	/**
	 * user time.
	 */
	public long user;

	/**
	 * idle time.
	 */
	public long idle;

	/**
	 * nice time.
	 */
	public long nice;

	public long wait;
	public long irq;
	public long softirq;
	public long stolen;

	/**
	 * Prints every field in declaration order as [name=value, ...], for logs and debugging.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[total=");
		buffer.append(this.total);
		buffer.append(", sys=");
		buffer.append(this.sys);
		buffer.append(", user=");
		buffer.append(this.user);
		buffer.append(", idle=");
		buffer.append(this.idle);
		buffer.append(", nice=");
		buffer.append(this.nice);
		buffer.append(", wait=");
		buffer.append(this.wait);
		buffer.append(", irq=");
		buffer.append(this.irq);
		buffer.append(", softirq=");
		buffer.append(this.softirq);
		buffer.append(", stolen=");
		buffer.append(this.stolen);
		buffer.append(']');
		return buffer.toString();
	}

}

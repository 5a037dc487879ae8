/*
 * Holds CPU usage as public double fields, set directly by its user, with a toString for logging.
 * No field is computed inside the class.
 */
package valvadex.sigar;

public class CpuPerc extends Object {

	/**
	 * Total CPU.
	 */
	public double total;

	/**
	 * Idle CPU time.
	 */
	public double idle;

	/**
	 * Kernel CPU time.
	 */
	public double sys;

	/**
	 * User CPU time.
	 */
	public double user;
	
	public double irq;
	public double nice;
	/**
	 * The toString label uses this same spelling, so anything parsing that text must match it
	 * exactly.
	 */
	public double sofrIrq;
	public double stolen;
	/**
	 * IO Wait.
	 */
	public double wait;

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[total=");
		buffer.append(this.total);
		buffer.append(", idle=");
		buffer.append(this.idle);
		buffer.append(", sys=");
		buffer.append(this.sys);
		buffer.append(", user=");
		buffer.append(this.user);
		buffer.append(", irq=");
		buffer.append(this.irq);
		buffer.append(", nice=");
		buffer.append(this.nice);
		buffer.append(", sofrIrq=");
		buffer.append(this.sofrIrq);
		buffer.append(", stolen=");
		buffer.append(this.stolen);
		buffer.append(", wait=");
		buffer.append(this.wait);
		buffer.append(']');
		return buffer.toString();
	}

}

/*
 * Holds a set of CPU usage figures split by category, with a toString that prints each one.
 */
package valvadex.agent.proxy;

public class VmCpu {
	public float cpu;
	public float sys;
	public float usr;
	public float wait;

	public float steal;
	public float irq;

	@Override
	public String toString() {
		return "Cpu [cpu=" + cpu + ", sys=" + sys + ", usr=" + usr + ", wait=" + wait + ", steal=" + steal + ", irq="
				+ irq + "]";
	}

}

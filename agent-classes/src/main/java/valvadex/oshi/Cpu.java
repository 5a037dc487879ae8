/*
 * Holds one CPU usage sample, split into total, system, user, idle, nice, wait, irq, softirq and
 * stolen parts, and renders them as a bracketed name=value list.
 */
package valvadex.oshi;

public class Cpu {
	public float total;
	public float sys;
	public float user;
	public float idle;
	public float nice;
	public float wait;
	public float irq;
	public float softirq;
	public float stolen;

	@Override
	public String toString() {
		// Each field is appended as name=value and joined by commas, giving text like
		// "[total=12.5, sys=3.0, ...]".
		StringBuffer zbuf = new StringBuffer();

		zbuf.append("[total=");
		zbuf.append(total);
		zbuf.append(", sys=");
		zbuf.append(sys);
		zbuf.append(", user=");
		zbuf.append(user);
		zbuf.append(", idle=");
		zbuf.append(idle);
		zbuf.append(", nice=");
		zbuf.append(nice);
		zbuf.append(", wait=");
		zbuf.append(wait);
		zbuf.append(", irq=");
		zbuf.append(irq);
		zbuf.append(", softirq=");
		zbuf.append(softirq);
		zbuf.append(", stolen=");
		zbuf.append(stolen);

		zbuf.append("]");
		return zbuf.toString();
	}
}

/*
 * Holds swap totals and paging counts as public long fields set by its user, with a toString
 * printing them in declaration order.
 */
package valvadex.sigar;

public class Swap {

	public long total;
	
	public long used;
	
	public long free;
	
	public long pageIn;

	public long pageOut;

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[total=");
		buffer.append(this.total);
		buffer.append(", used=");
		buffer.append(this.used);
		buffer.append(", free=");
		buffer.append(this.free);
		buffer.append(", pageIn=");
		buffer.append(this.pageIn);
		buffer.append(", pageOut=");
		buffer.append(this.pageOut);
		buffer.append(']');
		return buffer.toString();
	}
}

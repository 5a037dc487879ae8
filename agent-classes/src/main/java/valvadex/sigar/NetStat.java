/*
 * Holds counts of network connections as public int fields, grouped by connection state, with a
 * toString for logging.
 */
package valvadex.sigar;

public class NetStat {

	public int allInboundTotal;

	public int allOutboutTotal;

	public int bound;

	public int close;

	public int closeWait;

	public int established;

	public int finWait1;

	public int finWait2;

	public int timeWait;

	/**
	 * The printed order differs from declaration order: established comes third, and bound comes
	 * after closeWait.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[allInboundTotal=");
		buffer.append(this.allInboundTotal);
		buffer.append(", allOutboutTotal=");
		buffer.append(this.allOutboutTotal);
		buffer.append(", established=");
		buffer.append(this.established);
		buffer.append(", close=");
		buffer.append(this.close);
		buffer.append(", closeWait=");
		buffer.append(this.closeWait);
		buffer.append(", bound=");
		buffer.append(this.bound);
		buffer.append(", finWait1=");
		buffer.append(this.finWait1);
		buffer.append(", finWait2=");
		buffer.append(this.finWait2);
		buffer.append(", timeWait=");
		buffer.append(this.timeWait);
		buffer.append(']');
		return buffer.toString();
	}
}

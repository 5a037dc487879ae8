package valvadex.sigar;

/**
 * Holder of per-interface counters, split into receive (rx) and transmit (tx) groups.
 */
public class NetInterfaceStat {

	/**
	 * The interface received bytes
	 */
	public long rxBytes;
	/**
	 * The interface received packets that were dropped
	 */
	public long rxDropped;
	/**
	 * The interface received errors
	 */
	public long rxErrors;
	/**
	 * The interface received packets with a frame error
	 */
	public long rxFrame;
	/**
	 * The interface received packets that were overruns
	 */
	public long rxOverruns;
	/**
	 * The interface received packets
	 */
	public long rxPackets;
	/**
	 * The interface transmited bytes
	 */
	public long txBytes;
	/**
	 * The interface transmited packets that were carrier
	 */
	public long txCarrier;
	/**
	 * The interface transmited collisions
	 */
	public long txCollisions;
	/**
	 * The interface transmited packets that were dropped
	 */
	public long txDropped;
	/**
	 * The interface transmited errors
	 */
	public long txErrors;
	/**
	 * The interface transmited packets that were overruns
	 */
	public long txOverruns;
	/**
	 * The interface transmited packets
	 */
	public long txPackets;

	/**
	 * Prints all receive counters first, then all transmit counters, each group in declaration
	 * order.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[rxBytes=");
		buffer.append(this.rxBytes);
		buffer.append(", rxDropped=");
		buffer.append(this.rxDropped);
		buffer.append(", rxErrors=");
		buffer.append(this.rxErrors);
		buffer.append(", rxFrame=");
		buffer.append(this.rxFrame);
		buffer.append(", rxOverruns=");
		buffer.append(this.rxOverruns);
		buffer.append(", rxPackets=");
		buffer.append(this.rxPackets);
		buffer.append(", txBytes=");
		buffer.append(this.txBytes);
		buffer.append(", txCarrier=");
		buffer.append(this.txCarrier);
		buffer.append(", txCollisions=");
		buffer.append(this.txCollisions);
		buffer.append(", txDropped=");
		buffer.append(this.txDropped);
		buffer.append(", txErrors=");
		buffer.append(this.txErrors);
		buffer.append(", txOverruns=");
		buffer.append(this.txOverruns);
		buffer.append(", txPackets=");
		buffer.append(this.txPackets);
		buffer.append(']');
		return buffer.toString();
	}
}

/*
 * Describes one network interface as public fields, mostly strings, set by its user, with a
 * toString that prints all of them in declaration order.
 */
package valvadex.sigar;

public class NetInterfaceConfig {

	/**
	 * The interface name
	 */
	public String name;

	/**
	 * The network mask
	 */
	public String netmask;

	/**
	 * The network interface address
	 */
	public String address;

	public String broadcast;

	/**
	 * The network interface description
	 */
	public String description;
	public String destination;
	public String hwaddr;
	/**
	 * The only numeric field; every other field is a String.
	 */
	public long metric;
	public String type;

	/**
	 * StringBuffer.append writes a null String as the text "null", so unset fields show as
	 * name=null.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[name=");
		buffer.append(this.name);
		buffer.append(", netmask=");
		buffer.append(this.netmask);
		buffer.append(", address=");
		buffer.append(this.address);
		buffer.append(", broadcast=");
		buffer.append(this.broadcast);
		buffer.append(", description=");
		buffer.append(this.description);
		buffer.append(", destination=");
		buffer.append(this.destination);
		buffer.append(", hwaddr=");
		buffer.append(this.hwaddr);
		buffer.append(", metric=");
		buffer.append(this.metric);
		buffer.append(", type=");
		buffer.append(this.type);
		buffer.append(']');
		return buffer.toString();
	}

}

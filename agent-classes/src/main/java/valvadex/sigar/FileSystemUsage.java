/*
 * Holds one file system usage snapshot, space and file-node counts plus read, write and queue
 * figures, as public fields set directly by its user. A toString prints them all in declaration
 * order.
 */
package valvadex.sigar;

public class FileSystemUsage {

	/**
	 * Available space.
	 */
	public long avail;

	/**
	 * Disk queue.
	 */
	public double queue;

	/**
	 * Total bytes read.
	 */
	public long readbytes;

	/**
	 * Total reads.
	 */
	public long reads;

	/**
	 * Disk service time.
	 */
	public double serviceTime;

	/**
	 * Total bytes written.
	 */
	public long writeBytes;

	/**
	 * Total writes.
	 */
	public long writes;

	/**
	 * Total file nodes.
	 */
	public long files;

	/**
	 * Free (unallocated) space.
	 */
	public long free;

	/**
	 * Free file nodes.
	 */
	public long freeFiles;

	/**
	 * Nothing in the class ties total to used, free or avail; each field holds whatever was
	 * stored.
	 */
	public long total;

	/**
	 * Allocated space.
	 */
	public long used;

	/**
	 * Not computed from used and total here; it is set directly like every other field.
	 */
	public double usedPercent;

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[avail=");
		buffer.append(this.avail);
		buffer.append(", queue=");
		buffer.append(this.queue);
		buffer.append(", readbytes=");
		buffer.append(this.readbytes);
		buffer.append(", reads=");
		buffer.append(this.reads);
		buffer.append(", serviceTime=");
		buffer.append(this.serviceTime);
		buffer.append(", writeBytes=");
		buffer.append(this.writeBytes);
		buffer.append(", writes=");
		buffer.append(this.writes);
		buffer.append(", files=");
		buffer.append(this.files);
		buffer.append(", free=");
		buffer.append(this.free);
		buffer.append(", freeFiles=");
		buffer.append(this.freeFiles);
		buffer.append(", total=");
		buffer.append(this.total);
		buffer.append(", used=");
		buffer.append(this.used);
		buffer.append(", usedPercent=");
		buffer.append(this.usedPercent);

		buffer.append(']');
		return buffer.toString();
	}
}

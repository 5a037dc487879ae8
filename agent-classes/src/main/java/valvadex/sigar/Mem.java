/*
 * Holds one memory snapshot as public fields assigned by its user, with a toString that prints
 * each one in declaration order.
 */
package valvadex.sigar;

public class Mem {

	/**
	 * Actual amount of free memory.
	 */
	public long actualFree;

	/**
	 * Actual amount of used memory.
	 */
	public long actualUsed;

	/**
	 * Free (unallocated) memory.
	 */
	public long free;

	/**
	 * Stored as given; the class does not derive it from free and total.
	 */
	public double freePercent;

	/**
	 * Random Access Memory.
	 */
	public long ram;

	public long total;

	/**
	 * Allocated memory.
	 */
	public long used;

	/**
	 * Also stored as given, independent of used and total in this class.
	 */
	public double usedPercent;


	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[actualFree=");
		buffer.append(this.actualFree);
		buffer.append(", actualUsed=");
		buffer.append(this.actualUsed);
		buffer.append(", free=");
		buffer.append(this.free);
		buffer.append(", freePercent=");
		buffer.append(this.freePercent);
		buffer.append(", ram=");
		buffer.append(this.ram);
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

package valvadex.sigar;

/**
 * Holder of one process's page fault counts and memory sizes.
 */
public class ProcMem {
	/**
	 * Major page faults
	 */
	public long majorFaults;
	
	/**
	 * Minor page faults
	 */
	public long minorFaults;
	
	/**
	 * Page faults
	 */
	public long pageFaults;
	
	
	/**
	 * Resident set size
	 */
	public long resident;
	
	/**
	 * Undocumented field, printed between resident and size.
	 */
	public long share;
	
	/**
	 * Total size of the process
	 */
	public long size ;

	/**
	 * Prints the fault counters first, then the sizes.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[majorFaults=");
		buffer.append(this.majorFaults);
		buffer.append(", minorFaults=");
		buffer.append(this.minorFaults);
		buffer.append(", pageFaults=");
		buffer.append(this.pageFaults);
		buffer.append(", resident=");
		buffer.append(this.resident);
		buffer.append(", share=");
		buffer.append(this.share);
		buffer.append(", size=");
		buffer.append(this.size);
		buffer.append(']');
		return buffer.toString();
	}
}

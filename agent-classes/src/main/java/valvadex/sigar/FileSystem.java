package valvadex.sigar;

/**
 * Describes one mounted file system; toString prints all four fields.
 */
public class FileSystem {

	/**
	 * The file system device name.
	 */
	public String devName;

	/**
	 * The file system mount point.
	 */
	public String dirName;

	/**
	 * Kept apart from the int type field below; both are printed.
	 */
	public String sysTypeName;

	/**
	 * The file system type.
	 */
	public int type;

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[devName=");
		buffer.append(this.devName);
		buffer.append(", dirName=");
		buffer.append(this.dirName);
		buffer.append(", sysTypeName=");
		buffer.append(this.sysTypeName);
		buffer.append(", type=");
		buffer.append(this.type);
		buffer.append(']');
		return buffer.toString();
	}

}

/*
 * Holds a database session identity. When serial is zero, toString leaves out serial and inst and
 * names dbtype through DBType.getString.
 */
package valvadex.agent.trace.sql;

public class SID {
	public int dbtype;
	public int sid;
	public int serial;
	public int inst;

	public String toString() {
		if (serial == 0) {
			return "[dbtype=" + DBType.getString(dbtype) + " sid=" + sid + "]";
		} else {
			return "[dbtype=" + DBType.getString(dbtype) + " sid=" + sid + " serial="
					+ serial + " inst=" + inst + "]";
		}
	}
}

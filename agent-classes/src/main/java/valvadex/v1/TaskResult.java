/*
 * Accumulator handed to ITask.process. Tags and typed fields go straight into one TagCountPack,
 * and toString prints both of its maps.
 */
package valvadex.v1;

import valvadex.lang.pack.TagCountPack;

public class TaskResult {
	public TagCountPack pack = new TagCountPack();
	public boolean fastflush;

	public void tag(String tname, String tvalue) {
		pack.putTag(tname, tvalue);
	}

	public void field(String fname, String fvalue) {
		pack.put(fname, fvalue);
	}

	public void field(String fname, long fvalue) {
		pack.put(fname, fvalue);
	}

	public void field(String fname, float fvalue) {
		pack.put(fname, fvalue);
	}

	public void field(String fname, double fvalue) {
		pack.put(fname, fvalue);
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("tags=").append(pack.tags);
		sb.append(",fields=").append(pack.fields);
		return sb.toString();
	}
}

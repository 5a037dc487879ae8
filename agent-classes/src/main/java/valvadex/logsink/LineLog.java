package valvadex.logsink;

import valvadex.lang.value.MapValue;

/**
 * One collected log line before it becomes a LogSinkPack; time 0 means "now" at send time.
 */
public class LineLog {
	public String category;
	public String content;
	public long time;
	/**
	 * Each line gets its own maps; SenderUtil reuses them in the pack and adds config tags to
	 * them.
	 */
	public MapValue tags = new MapValue();
	public MapValue fields = new MapValue();

	public String toString() {
		return "LineLog " + category + " time=" + time + " tags=" + tags + " fields=" + fields + " content=" + content;
	}
}

package valvadex.agent.trace;

/** The SQL text of a prepared statement and the values bound to it by index (from 1). */
public class SqlParameter {
	public String sql;
	/** escapeLiteral(sql), made once per text. */
	public ParsedSql parsed;
	private String[] values = new String[8];
	private int count;

	public void setSql(String sql) {
		this.sql = sql;
		// A new text invalidates the parse made for the old one.
		this.parsed = null;
	}

	public void put(int index, String value) {
		if (index < 1)
			return;
		if (index > values.length) {
			// E.g. with length 8, index 9 grows the array to 16 and index 20 grows it to 20.
			String[] n = new String[Math.max(index, values.length * 2)];
			// Slots at or above count were never set, so only count slots are copied.
			System.arraycopy(values, 0, n, 0, count);
			values = n;
		}
		values[index - 1] = value;
		if (index > count)
			count = index;
	}

	public void clear() {
		for (int i = 0; i < count; i++)
			values[i] = null;
		count = 0;
	}

	/** The recorded values in index order, comma-separated ('?' for one not recorded); null when none is. */
	public String toString() {
		if (count == 0)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(values[i] == null ? "?" : values[i]);
		}
		return sb.toString();
	}
}

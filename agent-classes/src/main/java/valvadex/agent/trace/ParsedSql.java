package valvadex.agent.trace;

/** A SQL text with its literals taken out: hash of the text left, and the literals, comma-separated (null if none). */
public class ParsedSql {
	/**
	 * Texts that differ only in their literals share this hash.
	 */
	public int sqlHash;
	public String param;
}

/*
 * Plain data holder for one log record, consumed by LogSink.trace(LogBox).
 */
package valvadex.v1;

import java.util.Map;

public class LogBox {
	public long time;
	public String category;
	public long txid;
	public Map<String, String> tags;
	public Map<String, String> fields;
	
	public String content;
	
}

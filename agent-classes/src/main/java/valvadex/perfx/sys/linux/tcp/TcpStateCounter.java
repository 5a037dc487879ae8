package valvadex.perfx.sys.linux.tcp;

import java.io.File;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.perfx.sys.PerfXSystem;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringIntMap;

/**
 * Counts TCP sockets by state from /proc/net/tcp and /proc/net/tcp6 on Linux, one field per state
 * seen, in the pack form of the macOS counter.
 */
public class TcpStateCounter {
	/** Kernel state codes 0x01..0x0B (include/net/tcp_states.h). */
	static final String[] STATES = { null, "ESTABLISHED", "SYN_SENT", "SYN_RECV", "FIN_WAIT1", "FIN_WAIT2",
			"TIME_WAIT", "CLOSE", "CLOSE_WAIT", "LAST_ACK", "LISTEN", "CLOSING" };

	public static void tcp() {
		send("serverx_tcp4_count", "tcp4", "/proc/net/tcp");
	}

	public static void tcp6() {
		send("serverx_tcp6_count", "tcp6", "/proc/net/tcp6");
	}

	private static void send(String category, String protocol, String file) {
		TagCountPack p = new TagCountPack();
		p.time = (DateUtil.currentTime() / 1000) * 1000;
		p.category = category;
		p.tags.put("!rectype", 1);
		p.putTag("protocol", protocol);
		// When load gives null, the pack is still sent, with tags but no count fields.
		count(FileUtil.load(new File(file), "UTF-8"), p);
		PerfXSystem.setTagAgentInfo(p);
		DataPackSender.send(p, false);
	}

	/** The 4th column (st) of each row after the header is the state in hex. */
	static void count(String text, TagCountPack p) {
		if (text == null)
			return;
		StringIntMap counts = new StringIntMap();
		String[] lines = text.split("\n");
		// Starts at 1 to skip the header row.
		for (int i = 1; i < lines.length; i++) {
			String[] col = lines[i].trim().split("\\s+");
			if (col.length < 4)
				continue;
			try {
				// A state column that is not hex skips only that row.
				int st = Integer.parseInt(col[3], 16);
				// Codes outside 1..11 are ignored; index 0 is null and never used.
				if (st > 0 && st < STATES.length)
					counts.add(STATES[st], 1);
			} catch (NumberFormatException e) {
			}
		}
		for (StringEnumer en = counts.keys(); en.hasMoreElements();) {
			String k = en.nextString();
			// Only states that were seen get a field; absent states are omitted, not sent as 0.
			p.fields.put(k, counts.get(k));
		}
	}
}

/*
 * Counts TCP connections per state on macOS by parsing netstat -nat output, and sends one pack per
 * protocol. tcp4 and tcp6 each build a pack with their own category, let calc fill it, add the
 * agent tags and send it. calc keeps only lines that start with the protocol name and adds one
 * field per state seen, holding that state's count.
 */
package valvadex.perfx.sys.mac.tcp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.perfx.sys.PerfXSystem;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringIntMap;

public class TcpStateOSXCounter {

    public static void tcp4() {
        TagCountPack p = new TagCountPack();
        p.time = (DateUtil.currentTime() / 1000) * 1000;
        p.category = "serverx_tcp4_count";
        p.tags.put("!rectype", 1);
        calc("tcp4",p);
        PerfXSystem.setTagAgentInfo(p);
        DataPackSender.send(p, false);
    }

    public static void tcp6() {
        TagCountPack p = new TagCountPack();
        p.time = (DateUtil.currentTime() / 1000) * 1000;
        p.category = "serverx_tcp6_count";
        p.tags.put("!rectype", 1);
        calc("tcp6", p);
        PerfXSystem.setTagAgentInfo(p);
        DataPackSender.send(p, false);
    }

    /**
     * Example: "tcp4 0 0 127.0.0.1.8080 *.* LISTEN" splits into six tokens and adds one to LISTEN.
     * Matching lines with fewer than six tokens are not counted.
     */
    static void calc(String protocol, TagCountPack p) {
		Process proc = null;
		InputStream in = null, err = null;
		OutputStream out = null;
		try {
			String cmd = "netstat -nat";
			proc = Runtime.getRuntime().exec(cmd);
			BufferedReader bin = new BufferedReader(new InputStreamReader(proc.getInputStream()));

            StringIntMap stateCounts = new StringIntMap();
			String line = bin.readLine();
			while (line != null) {
                if (line.startsWith(protocol)) {
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length > 5) {
                        String state = parts[5]; // TCP state is the 6th column
                        stateCounts.add(state, 1);
                    }
                }
                line = bin.readLine();
            }

            // A state with no connections gets no field at all, not a zero.
            p.putTag("protocol", protocol);
            StringEnumer en = stateCounts.keys();
            while (en.hasMoreElements()) {
                String key = en.nextString();
                int count = stateCounts.get(key);
                p.fields.put(key, count);
            }

        } catch (Throwable t) {
			// Failures are only logged. The caller still sends the pack with whatever fields were
			// set before the failure.
			Logger.println("ShellPerf", 10, t.toString());
		} finally {
			FileUtil.close(in);
			FileUtil.close(out);
			FileUtil.close(err);
			try {
				// The process is destroyed on every path, including after a successful read.
				if (proc != null)
					proc.destroy();
			} catch (Throwable t3) {
			}
		}
	}

}

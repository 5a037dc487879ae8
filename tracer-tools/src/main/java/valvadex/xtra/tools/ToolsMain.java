package valvadex.xtra.tools;

import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

import valvadex.agent.proxy.IToolsMain;

/**
 * The class of the inner jar valvadex.tracer.tools: heap histogram and thread dump through the
 * HotSpot DiagnosticCommand MBean (Java 8 and later), so neither tools.jar nor the Attach API is
 * needed. The command runs in this VM and returns when done; timeoutSec and threadState are not
 * applied.
 */
public class ToolsMain implements IToolsMain {

	/**
	 * Runs one DiagnosticCommand operation and keeps the output lines containing searchHint; a
	 * null or empty hint keeps every line.
	 */
	private static List<String> run(String cmd, String option, String searchHint) {
		String out;
		try {
			// The operation takes a single String[] of arguments, so a null option is sent as an
			// empty array, not as null.
			out = (String) ManagementFactory.getPlatformMBeanServer().invoke(
					new ObjectName("com.sun.management:type=DiagnosticCommand"), cmd,
					new Object[] { option == null ? new String[0] : new String[] { option } },
					new String[] { String[].class.getName() });
		} catch (Exception e) {
			throw new IllegalStateException(cmd + " failed: " + e, e);
		}
		List<String> lines = new ArrayList<String>();
		// Splitting on \r?\n accepts both Unix and Windows line ends.
		for (String line : out.split("\r?\n")) {
			if (searchHint == null || searchHint.length() == 0 || line.contains(searchHint))
				lines.add(line);
		}
		return lines;
	}

	/** liveInfo 0 counts unreachable objects too (-all); otherwise a full GC leaves live ones only. */
	public List<String> heaphisto(int timeoutSec, int liveInfo, String searchHint) {
		return run("gcClassHistogram", liveInfo == 0 ? "-all" : null, searchHint);
	}

	/** lockBlocker other than 0 adds the owned java.util.concurrent locks (-l). */
	public List<String> threadDump(int threadState, int lockBlocker) {
		return run("threadPrint", lockBlocker == 0 ? null : "-l", null);
	}

	public void heaphisto(PrintWriter out) {
		// liveInfo 1 counts live objects only, so this call forces a full GC.
		print(heaphisto(10, 1, null), out);
	}

	public void threadDump(PrintWriter out) {
		print(threadDump(0, 0), out);
	}

	private static void print(List<String> lines, PrintWriter out) {
		for (int i = 0; i < lines.size(); i++)
			out.println(lines.get(i));
		out.flush();
	}
}

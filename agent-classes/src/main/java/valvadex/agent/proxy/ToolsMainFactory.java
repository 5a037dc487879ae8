package valvadex.agent.proxy;

import java.util.List;

import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.ListValue;

/**
 * Heap histogram (command 10) and thread dump (command 37) through the IToolsMain of the inner jar
 * valvadex.tracer.tools. When that jar or class cannot be loaded, both throw an exception whose
 * message the control handler sends back as the error.
 */
public class ToolsMainFactory {
	private static final String TOOLS = "valvadex.xtra.tools.ToolsMain";
	private static IToolsMain tools;

	/**
	 * Synchronized, so concurrent first calls build only one instance. A failure leaves tools
	 * null, and the next call tries again.
	 */
	private static synchronized IToolsMain create() throws Exception {
		if (tools == null) {
			ClassLoader cl = LoaderManager.getToolsLoader();
			if (cl == null)
				throw new IllegalStateException("tools jar not available");
			tools = (IToolsMain) Class.forName(TOOLS, true, cl).newInstance();
		}
		return tools;
	}

	/** Histogram lines of live objects matching filter (all when null), waiting at most 10 s. */
	public static ListValue heaphisto(String filter) throws Exception {
		return toList(create().heaphisto(10, 1, filter));
	}

	/** Puts the dump lines under threaddump; thread_state and lock_blocker pass through (0 when absent). */
	public static void threadDump(ParamPack p) throws Exception {
		// The given ParamPack is changed in place; nothing is returned.
		p.put("threaddump", toList(create().threadDump(p.getInt("thread_state"), p.getInt("lock_blocker"))));
	}

	private static ListValue toList(List<String> lines) {
		ListValue out = new ListValue();
		// A null list gives an empty ListValue.
		for (int i = 0; lines != null && i < lines.size(); i++)
			out.add(lines.get(i));
		return out;
	}
}

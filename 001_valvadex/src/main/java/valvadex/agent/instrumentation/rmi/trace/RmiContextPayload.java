package valvadex.agent.instrumentation.rmi.trace;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;

/**
 * The multi-transaction headers an RMI client call carries to the server, under the same keys and
 * in the same text formats as the HTTP headers (TraceContext.transfer*).
 */
public class RmiContextPayload {
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	/** The headers for a call of ctx made by the step stepId; empty when mtrace is off. */
	public static RmiContextPayload fromTraceContext(TraceContext ctx, long stepId) {
		RmiContextPayload p = new RmiContextPayload();
		if (!ConfMTrace.mtrace_enabled)
			return p;
		p.values.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
		if (ConfMTrace.stat_mtrace_enabled)
			p.values.put(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
		if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0)
			p.values.put(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
		return p;
	}

	public Collection<String> keys() {
		return values.keySet();
	}

	public String get(String key) {
		return values.get(key);
	}
}

package valvadex.agent.instrumentation.rmi.trace;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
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
	/**
	 * Insertion order is kept, so keys go on the wire in poid, spec, caller order.
	 */
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	/** The headers for a call of ctx made by the step stepId; empty when mtrace is off. */
	public static RmiContextPayload fromTraceContext(TraceContext ctx, long stepId) {
		RmiContextPayload p = new RmiContextPayload();
		if (!ConfMTrace.mtrace_enabled)
			return p;
		p.values.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
		if (ConfMTrace.stat_mtrace_enabled)
			p.values.put(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
		// The caller key is added only when ctx.mtid is nonzero.
		if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0)
			p.values.put(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
		return p;
	}

	/** The block RmiClientAdvice sends with every call: a count, then key and value pairs; null sends none. */
	static void write(RmiContextPayload p, ObjectOutput out) throws IOException {
		// Example: two entries write the int 2 and then four UTF strings; a null payload writes
		// only the int 0.
		out.writeInt(p == null ? 0 : p.values.size());
		if (p != null)
			for (Map.Entry<String, String> e : p.values.entrySet()) {
				out.writeUTF(e.getKey());
				out.writeUTF(e.getValue());
			}
	}

	static RmiContextPayload read(ObjectInput in) throws IOException {
		RmiContextPayload p = new RmiContextPayload();
		// A zero or negative count reads nothing more; reading must consume exactly what write
		// produced or the rest of the call stream is misaligned.
		for (int n = in.readInt(); n > 0; n--)
			p.values.put(in.readUTF(), in.readUTF());
		return p;
	}

	public Collection<String> keys() {
		return values.keySet();
	}

	public String get(String key) {
		return values.get(key);
	}
}

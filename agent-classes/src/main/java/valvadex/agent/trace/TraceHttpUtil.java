/*
 * Records HTTP request parameters as an encrypted profile step. dumpPrameter applies the settings:
 * tracing must be on, and if a URL prefix is set, the service name must contain it. It then dumps
 * either the configured keys or every parameter. Both doDump variants build key=value lines,
 * encrypt the text and add the step with addTail.
 */
package valvadex.agent.trace;

import java.util.Enumeration;

import valvadex.agent.ParamSecurity;
import valvadex.agent.api.trace.Request;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.SecureMsgStep;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

public class TraceHttpUtil {
	public static void dumpPrameter(Request request, TraceContext ctx) {
		if (ConfTrace.trace_http_parameter_enabled == false)
			return;

		// The empty branch lets the call go on; the prefix may occur anywhere in the name, so a
		// prefix of /api also matches /v1/api/x.
		if (ConfTrace.trace_http_parameter_url_prefix == null
				|| ctx.service_name.indexOf(ConfTrace.trace_http_parameter_url_prefix) >= 0) {
		} else {
			return;
		}

		if (ConfTrace.trace_http_parameter_keys != null) {
			doDump(request, ctx, ConfTrace.trace_http_parameter_keys);
		} else {
			doDump(request, ctx);
		}

	}

	public static void doDump(Request request, TraceContext ctx) {
		// A null enumeration adds no step at all.
		Enumeration en = request.getParameterNames();
		if (en != null) {
			int start_time = ctx.getElapsedTime();
			int hash = HashUtil.hash("HTTP-PARAMETERS");
			DataTextAgent.MESSAGE.add(hash, "HTTP-PARAMETERS");
			SecureMsgStep step = new SecureMsgStep();
			step.hash = hash;
			step.start_time = start_time;
			StringBuilder vb = new StringBuilder();
			String key;
			while (en.hasMoreElements()) {
				key = (String) en.nextElement();
				vb.append(key).append("=")
						.append(StringUtil.limiting(request.getParameter(key), 1024)).append("\n");
			}
			BYTE crc = new BYTE();
			step.value = encrypt(vb.toString(), crc);
			step.crc = crc.value;
			ctx.profile.addTail(step);
		}
	}

	/**
	 * Keys without a value are skipped; if none match, the step is still added, with the null that
	 * encrypt returns for empty text.
	 */
	public static void doDump(Request request, TraceContext ctx, String[] keys) {
		int start_time = ctx.getElapsedTime();
		int hash = HashUtil.hash("HTTP-PARAMETERS");
		DataTextAgent.MESSAGE.add(hash, "HTTP-PARAMETERS");
		SecureMsgStep step = new SecureMsgStep();
		step.hash = hash;
		step.start_time = start_time;
		StringBuilder vb = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			String value = request.getParameter(key);
			if (value != null) {
				vb.append(key).append("=")
						.append(StringUtil.limiting(value, 1024)).append("\n");
			}
		}

		BYTE crc = new BYTE();
		step.value = encrypt(vb.toString(), crc);
		step.crc = crc.value;
		ctx.profile.addTail(step);
	}

	/**
	 * Empty text gives null; otherwise the bytes in the default charset go to ParamSecurity with
	 * crc, whose value callers copy into step.crc.
	 */
	private static byte[] encrypt(String p, BYTE crc) {
		if (p.length() == 0)
			return null;
		byte[] b = p.getBytes();
		b = ParamSecurity.encrypt(b, crc);
		return b;
	}
}

/*
 * Sends a "#RemoteAccessStatus" line for a successful outgoing HTTP call, throttled per host
 * through the lastOk map of last log times. The line carries the step's port, status and elapsed
 * time.
 */
package valvadex.agent.trace;

import valvadex.agent.conf.ConfLogSink;
import valvadex.lang.step.HttpcStepX;
import valvadex.logsink.LineLog;
import valvadex.logsink.fw.LogTracer;
import valvadex.util.DateUtil;
import valvadex.util.StringKeyLinkedMap;

/**
 * Remote-access log lines: a successful outgoing HTTP call is logged at most once per host in
 * logsink_rt_ok_interval, when logsink_rt_httpc_ok_enabled.
 */
public class LogSinkRemoteAccessStatus {
	private static final StringKeyLinkedMap<Long> lastOk = new StringKeyLinkedMap<Long>().setMax(1000);

	public static void httpOk(String host, HttpcStepX step) {
		if (ConfLogSink.logsink_rt_httpc_ok_enabled == false || host == null)
			return;
		long now = DateUtil.currentTime();
		// The check and the update share one lock, so two calls for the same host at once cannot
		// both log.
		synchronized (lastOk) {
			Long last = lastOk.get(host);
			// With an interval of 60000, a host logged at 1000 is skipped at 30000 and logged
			// again at 61000.
			if (last != null && now - last.longValue() < ConfLogSink.logsink_rt_ok_interval)
				return;
			lastOk.put(host, now);
		}
		LineLog log = new LineLog();
		log.time = now;
		log.category = "#RemoteAccessStatus";
		log.tags.put("type", "httpc");
		log.tags.put("host", host);
		log.tags.put("result", "ok");
		log.fields.put("port", step.port);
		log.fields.put("status", step.status);
		log.fields.put("elapsed", step.elapsed);
		log.content = "httpc " + host + ":" + step.port + " ok status=" + step.status + " elapsed=" + step.elapsed;
		LogTracer.send(log);
	}
}

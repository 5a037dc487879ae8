/*
 * Sends the agent's "property701@" settings, with the prefix stripped, to the router as an
 * AgentPropertyPack together with identity fields. It sends only in workspace mode and only after
 * LogSinkInfo has resolved a system id. Sends are throttled: the first two may be 5 seconds apart,
 * and later ones 5 minutes apart.
 */
package valvadex.logsink.workspace;

import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.PkgConfig;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.AgentPropertyPack;
import valvadex.util.AnsiPrint;
import valvadex.util.DateUtil;

public class LogSinkAgentProperty {

	static long sent_count = 0;
	static long last_send = 0;

	public static void send() {
		Configure conf = Configure.getInstance();
		if (conf.agent_property_enabled == false) {
			return;
		}
		if (SecurityMaster.isWorkspace == false) {
			return;
		}

		long now = DateUtil.nanoToMillis();
		if (sent_count < 2) {
			if (now - last_send < 5 * 1000) {
				return;
			}
		} else {
			if (now - last_send < 5 * 60 * 1000) {
				return;
			}
		}
		// The time is stamped before the initialization check, so an attempt that fails also waits
		// out the interval.
		last_send = now;

		if (LogSinkInfo.isInitialized() == false) {
			return;
		}

		AgentPropertyPack pack = new AgentPropertyPack();
		Properties prop = conf.property;
		for (String key : prop.stringPropertyNames()) {
			if (key.startsWith(LogSinkInfo.PROPERTY_KEY_PREFIX)) {
				String value = prop.getProperty(key);
				String key2 = key.substring(LogSinkInfo.PROPERTY_KEY_PREFIX.length());
				pack.put(key2, value);
			}
		}
		SecurityMaster secu = SecurityMaster.getInstance();
		pack.put("oname", secu.ONAME);
		if (PkgConfig.isPkgAgent()) {
			pack.put("host_id", PkgConfig.getHostId());
		}
		pack.put("prod_name", "applog");
		pack.put("prod_level", "standard");

		// Falls back to the shared "property@service" value only when no prefixed service key was
		// copied.
		if (pack.get("service") == null) {
			String service = prop.getProperty("property@service");
			if (service != null) {
				pack.put("service", service);
			}
		}

		pack.pcode = LogSinkInfo.getPcode();
		pack.oid = LogSinkInfo.getOid();

		// Only packs actually sent are counted, so the 5-second spacing covers exactly two real
		// sends.
		sent_count++;
		DataPackSender.sendToRouter(pack);
		Logger.println("LogSinkAgentProperty service=" + AnsiPrint.yellow(pack.get("service")) + " anchorId="
				+ AnsiPrint.yellow(pack.get("anchorId")));
	}
}

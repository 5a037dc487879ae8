package valvadex.agent.boot;

import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.PkgConfig;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.AgentPropertyPack;
import valvadex.util.DateUtil;

/**
 * Sends this agent's property@* settings (prefix stripped) as an AgentPropertyPack of its own
 * pcode and oid.
 */
public class AgentProperty {
	public static final String PROPERTY_KEY_PREFIX = "property@";

	static long sent_count = 0;
	static long last_send = 0;

	public static void send() {
		Configure conf = Configure.getInstance();
		if (conf.agent_property_enabled == false) {
			return;
		}
		long now = DateUtil.nanoToMillis();
		// The first two sends are spaced 5 s apart, then 5 min apart.
		if (now - last_send < (sent_count < 2 ? 5 * 1000 : 5 * 60 * 1000)) {
			return;
		}
		// Set before the oid check, so a send skipped for lack of an oid also waits a full
		// interval.
		last_send = now;

		// A pack without an oid would be dropped by the sender, so wait for the session.
		SecurityMaster secu = SecurityMaster.getInstance();
		if (secu.OID == 0) {
			return;
		}
		AgentPropertyPack pack = new AgentPropertyPack();
		Properties prop = conf.property;
		for (String key : prop.stringPropertyNames()) {
			if (key.startsWith(PROPERTY_KEY_PREFIX)) {
				// E.g. the key "property@region" is sent as "region".
				pack.put(key.substring(PROPERTY_KEY_PREFIX.length()), prop.getProperty(key));
			}
		}
		pack.put("oname", secu.ONAME);
		if (PkgConfig.isPkgAgent()) {
			pack.put("host_id", PkgConfig.getHostId());
		}
		// Counts only sends that got past the oid check, so the 5 s spacing lasts until two packs
		// were really sent.
		sent_count++;
		DataPackSender.send(pack, true);
		Logger.println("AgentProperty", pack.toPropertyString(new StringBuilder()).toString());
	}
}

/*
 * Builds the agent's tag map from cloud metadata and configured tags and sends it as a ParamPack.
 * sendTags throttles the work. It then refreshes cloud tags through AwsTagHelper on an AsyncRunner
 * thread before sending.
 */
package valvadex.agent.tags;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfAgentTags;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.util.AsyncRunner;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;

public class AgentMetaTags {

	public static StringKeyLinkedMap<String> cloudMetaAndTag;

	protected static MapValue getMapValue() {
		MapValue m = new MapValue();
		// Cloud tags go in first and configured tags second.
		put(m, cloudMetaAndTag);
		put(m, ConfAgentTags.agent_meta_tags);
		return m;
	}

	protected static void put(final MapValue m, final StringKeyLinkedMap<String> o) {
		if (o == null)
			return;
		StringEnumer en = o.keys();
		while (en.hasMoreElements()) {
			String key = en.nextString();
			String value = o.get(key);
			// Null values are skipped rather than stored.
			if (value == null)
				continue;
			m.put(key, value);
		}
	}


	private static long lastConfTagHash = 0;
	private static long lastSent = 0;

	public static void sendTags() {
		long now = System.currentTimeMillis();
		boolean confTagHash = lastConfTagHash == ConfAgentTags.agent_meta_tags_hash;
		// resend at most every five minutes unless the configured tags changed
		if (confTagHash && now < lastSent + 300000L)
			return;
		// The timestamp and hash are recorded before the async work runs, so the next call is
		// throttled even if loading or sending fails.
		lastSent = now;
		lastConfTagHash = ConfAgentTags.agent_meta_tags_hash;

		AsyncRunner.getInstance().add(new Runnable() {
			public void run() {
				try {
					AwsTagHelper.loadCloudTags();
				} catch (Throwable t) {
					Logger.println(ThreadUtil.getStackTrace(t));
				}
				try {
					if( ConfAgentTags.agent_meta_tags_enabled == true )
						sendData();
				} catch (Throwable e) {
				}
			}
		});
	}

	protected static void sendData() {
		ParamPack p = new ParamPack();
		p.time = DateUtil.now();
		p.id = 450;
		p.put("tags", getMapValue());
		DataPackSender.send(p);
	}
}

/*
 * Reads the instance id, availability zone and instance tags from the EC2 instance metadata
 * service into a new map. It then publishes that map as AgentMetaTags.cloudMetaAndTag. Attempts
 * are at least five minutes apart, and the helper gives up after repeated failures.
 */
package valvadex.agent.tags;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfAgentTags;
import valvadex.agent.util.HttpClientUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class AwsTagHelper {

	/**
	 * Attempts left before giving up. A success resets it to 5, and each failed root read lowers
	 * it by one. At 0 every later call returns at once, so five failed attempts take it 5, 4, 3,
	 * 2, 1, 0.
	 */
	static int remainFailAwsApi = 5;
	static long lastLoad = 0;
	/**
	 * Set after the first success, so failures are logged only once the service has been reached
	 * before.
	 */
	static boolean isSuccMemory = false;

	// http://169.254.169.254/latest/meta-data/
	// http://169.254.169.254/latest/meta-data/tags/instance/Backup

	static void loadCloudTags() {
		if (ConfAgentTags.agent_meta_tags_aws_enabled == false)
			return;
		if (remainFailAwsApi > 0) {
			long now = System.currentTimeMillis();
			if (now < lastLoad + 300000L)
				return;
			lastLoad = now;

			String api = "http://169.254.169.254/latest/meta-data/";
			int conntectTimeOut = 3000;
			// api 읽을 수 있는지?
			String apiResult = StringUtil.trim(HttpClientUtil.read(api, conntectTimeOut));
			if (apiResult == null || apiResult.length() == 0) {
				remainFailAwsApi--;
				if (isSuccMemory) {
					Logger.green("AWS meta-tags : fail to access " + api);
				}
				return;
			}
			remainFailAwsApi = 5;
			isSuccMemory = true;
			StringKeyLinkedMap<String> map = new StringKeyLinkedMap<String>();
			// Tags are fetched only when the root listing mentions tags.
			boolean hasTag = apiResult.indexOf("tags") >= 0;
			// Access to the EC2 instance to be checked for the presence of
			// instance-tags
			// if tags are in instance
			// access api and get instance-tag key list
			// instance-id, availability-zone
			String instance_id = StringUtil.trim(HttpClientUtil.read(api + "instance-id", conntectTimeOut));
			if (instance_id != null && instance_id.length() > 0) {
				map.put("instasnce-id", instance_id);
			}
			String zone = StringUtil.trim(HttpClientUtil.read(api + "placement/availability-zone", conntectTimeOut));
			if (zone != null && zone.length() > 0) {
				map.put("availability-zone", zone);
			}

			if (hasTag) {
				String tmp = HttpClientUtil.read(api + "tags/instance", conntectTimeOut);
				// The tag listing is split on spaces and newlines, and each name's value is read
				// separately and left untrimmed.
				String[] tagNames = StringUtil.tokenizer(tmp, " \n");
				if (tagNames != null) {
					for (String tag : tagNames) {
						String tagValue = HttpClientUtil.read(api + "tags/instance/" + tag, conntectTimeOut);
						map.put(tag, tagValue);
					}
				}
			} else {
				if (AgentMetaTags.cloudMetaAndTag == null) {
					Logger.println("AWS", "skip load tags, may not be allowed to access the instance tag");
				}
			}

			if (AgentMetaTags.cloudMetaAndTag == null) {
				Logger.yellow("AWS meta-tags : " + map);
			}
			// The map is filled completely before it replaces the shared reference; the log above
			// prints only on the first load.
			AgentMetaTags.cloudMetaAndTag = map;
			return;
		}
	}

}

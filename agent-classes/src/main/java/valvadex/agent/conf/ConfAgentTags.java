/*
 * Holds agent meta tag settings. apply parses the agent_meta_tags value as a JSON object into an
 * ordered string map and derives a hash from the raw text. It resets the map to null and the hash
 * to 0 when the value is empty, unparsable or has no keys.
 */
package valvadex.agent.conf;

import java.util.Iterator;

import valvadex.agent.Configure;
import valvadex.org.json.JSONObject;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class ConfAgentTags {

    public static boolean kic_enabled;
    public static boolean agent_meta_tags_enabled;
    public static int agent_meta_tags_hash = 0;
    public static StringKeyLinkedMap<String> agent_meta_tags = null;
    public static boolean agent_meta_tags_aws_enabled;

    static {
        kic_enabled = false;
        agent_meta_tags_enabled = true;
        agent_meta_tags_aws_enabled = false;
    }

    public static void apply(Configure conf) {
        agent_meta_tags_enabled = conf.getBoolean("agent_meta_tags_enabled", false);
        agent_meta_tags_aws_enabled = conf.getBoolean("agent_meta_tags_aws_enabled", false);

        String tagStr = conf.getValue("agent_meta_tags");
        if (StringUtil.isEmpty(tagStr)) {
            agent_meta_tags = null;
            agent_meta_tags_hash = 0;
        } else {
            try {
                // Filled as a local map and assigned only at the end, so readers see either the
                // complete new map or null.
                StringKeyLinkedMap<String> tmp = new StringKeyLinkedMap<String>();
                JSONObject j = new JSONObject(tagStr);
                Iterator<String> itr = j.keys();
                while (itr.hasNext()) {
                    String k = itr.next();
                    // Each value is stored in its toString form, so {"n":3} stores "3".
                    String v = j.get(k).toString();
                    tmp.put(k, v);
                }
                // An empty object such as {} keeps the hash at 0, so a hash of 0 means no tags.
                agent_meta_tags_hash = tmp.size() == 0 ? 0 : tagStr.hashCode();
                agent_meta_tags = tmp;
            } catch (Throwable t) {
                agent_meta_tags_hash = 0;
                agent_meta_tags = null;
            }
        }
        kic_enabled = conf.getBoolean("kic_enabled", false);
    }

}

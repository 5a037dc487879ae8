/*
 * Estimates distinct users per key with one HyperLogLog sketch each, and ships every sketch's
 * count and serialized bytes as one TagCountPack. Senders swap in a fresh map first, so each pack
 * covers only users added since the previous send.
 */
package valvadex.agent.api;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.BlobValue;
import valvadex.util.AnsiPrint;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.cardinality.HyperLogLog;

public class UserTool {

	public static StringKeyLinkedMap<HyperLogLog> userEntry = create();

	public static void add(String key, String userid) {
		if (key == null || userid == null)
			return;

		add(key, HashUtil.hash(userid));
	}

	public static void add(String key, int userid) {
		add(key, (long) userid);
	}

	public static void add(String key, long userid) {
		// Zero is ignored, including a string id whose hash is zero.
		if (userid == 0)
			return;
		userEntry.intern(key).offer(userid);
	}

	private static StringKeyLinkedMap<HyperLogLog> create() {
		return new StringKeyLinkedMap<HyperLogLog>() {
			protected HyperLogLog create(String key) {
				return new HyperLogLog();
			}
		};

	}

	/**
	 * Shared by send1m and send5m, so mixing them throttles both against one last slot.
	 */
	private static long lasttime = 0;

	public static void send1m(String category) {
		long now = DateUtil.now();
		// Floors to the minute: 125000 becomes 120000, and a call at 170000 floors to the same
		// value and returns early.
		now = (now / 60000L) * 60000L;
		if (lasttime >= now)
			return;
		lasttime = now;
		_send(category);
	}

	public static void send5m(String category) {
		long now = DateUtil.now();
		now = (now / 300000L) * 300000L;
		if (lasttime >= now)
			return;
		lasttime = now;
		_send(category);
	}

	public static void send(String category) {
		_send(category);
	}

	private static boolean debug = false;

	public static void debug(boolean b) {
		debug = b;
	}

	private synchronized static void _send(String category) {
		if (userEntry.isEmpty())
			return;

		SecurityMaster secu = SecurityMaster.getInstance();
		TagCountPack p = new TagCountPack();
		p.category = category;
		// Rounded down to 5 s, e.g. 12345 becomes 10000.
		p.time = (DateUtil.now() / 5000) * 5000;
		Configure conf = Configure.getInstance();
		
		if (StringUtil.isNotEmpty(conf.OKIND_NAME)) {
			p.putTag("okindName", conf.OKIND_NAME);
		}
		p.putTag("oname", secu.ONAME);

		StringKeyLinkedMap<HyperLogLog> m = userEntry;
		// Replaced before reading so adds arriving after this point land in the new map.
		userEntry = create();
		StringEnumer en = m.keys();
		while (en.hasMoreElements()) {
			String key = en.nextString();
			HyperLogLog hlog = m.get(key);
			// Each key yields two fields: n_key with the estimate and key with the sketch bytes.
			p.put("n_" + key, hlog.cardinality());
			p.put(key, new BlobValue(hlog.getBytes()));
		}

		DataPackSender.send(p);
		if (debug) {
			Logger.println("USER-TOOL", AnsiPrint.green(p.toString()));
		}
	}

}

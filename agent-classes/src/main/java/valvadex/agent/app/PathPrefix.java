/*
 * Maps a URL to the name of the first configured prefix it starts with, reading name@prefix items
 * from app_context_path_set. Results are cached by URL hash in two static bounded collections
 * shared by all instances: one holds matched names and the other holds misses. update rebuilds the
 * list and clears both caches only when the setting's text hash changes.
 */
package valvadex.agent.app;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.trace.TraceContext;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLinkedSet;
import valvadex.util.StringUtil;

public class PathPrefix implements IAppCtx {
	static Configure conf = Configure.getInstance();
	NameAndUrl[] list = new NameAndUrl[0];
	int confHash = 0;

	public void update() {
		String val = conf.getValue("app_context_path_set", "");
		int confHashNew = HashUtil.hash(val);
		if (confHash != confHashNew) {
			confHash = confHashNew;
			try {
				List<NameAndUrl> out = new ArrayList<NameAndUrl>();
				String[] lst = StringUtil.tokenizer(val, ",");
				for (int i = 0; i < lst.length; i++) {
					String[] item = StringUtil.divKeyValueTrim(lst[i], "@");
					switch (item.length) {
					case 1:
						out.add(new NameAndUrl(item[0], item[0]));
						break;
					case 2:
						// Unlike PathMatch, item[0] is the name and item[1] the prefix; list order
						// decides the winner, so "/a" listed before "/ab" catches "/abc".
						out.add(new NameAndUrl(item[0], item[1]));
						break;
					default:
						break;
					}
				}
				this.list = out.toArray(new NameAndUrl[out.size()]);
			} catch (Throwable t) {
			}
			noNeedSet.clear();
			parsedSet.clear();
		}
	}

	/**
	 * Each cache is capped at 10000 entries; the hash alone is the key, so URLs with equal hashes
	 * share one cached result.
	 */
	private static IntLinkedSet noNeedSet = new IntLinkedSet(1025, 1.f).setMax(10000);
	private static IntKeyLinkedMap<String> parsedSet = new IntKeyLinkedMap<String>().setMax(10000);

	/**
	 * @param url
	 *            url
	 * @returns null if not matched
	 */
	public String parse(int hash,String url,TraceContext ctx) {
		if (noNeedSet.contains(hash)) {
			return null;
		}
		String newUrl = parsedSet.get(hash);
		if (newUrl != null) {
			return newUrl;
		}
		
		// Reads the array reference once, so an update that replaces list during the loop does not
		// affect this scan.
		NameAndUrl[] tmp = list;
		for (int i = 0; i < tmp.length; i++) {
			if (url.startsWith(tmp[i].url)) {
				parsedSet.put(hash, tmp[i].name);
				return tmp[i].name; 
			}
		}
		// A URL that matched nothing is remembered as a miss and skips the scan until the caches
		// are cleared.
		noNeedSet.put(hash);
		return null;
	}
	/**
	 * Return name of parser
	 */
	public String name(){
		return "prefix";
	}

}

/*
 * Maps exact URLs to context names using a table parsed from app_context_path_set. update rebuilds
 * the table only when the hash of the setting's text changes, and parse is a single lookup that
 * returns null for unknown URLs.
 */
package valvadex.agent.app;

import java.util.HashMap;

import valvadex.agent.Configure;
import valvadex.agent.trace.TraceContext;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

public class PathMatch implements IAppCtx {
	static Configure conf = Configure.getInstance();
	HashMap<String, String> map = new HashMap<String, String>();
	int confHash = 0;

	public void update() {
		String val = conf.getValue("app_context_path_set", "");
		int confHashNew = HashUtil.hash(val);
		if (confHash != confHashNew) {
			// The hash is stored before parsing, so if parsing throws, the previous table is kept
			// and the same text is not parsed again.
			confHash = confHashNew;
			try {
				HashMap<String, String> out = new HashMap<String, String>();
				String[] lst = StringUtil.tokenizer(val, ",");
				for (int i = 0; i < lst.length; i++) {
					// Each comma-separated item is either a URL used as its own name or name@url;
					// for example "shop@/store" maps "/store" to "shop".
					String[] item = StringUtil.divKeyValueTrim(lst[i], "@");
					switch (item.length) {
					case 1:
						out.put(item[0], item[0]);
						break;
					case 2:
						out.put(item[1], item[0]);
						break;
					default:
						break;
					}
				}
				this.map = out;
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * @param url
	 *            url
	 * @returns null if not matched
	 */
	public String parse(int hash,String url,TraceContext ctx) {
		return map.get(url);
	}
	/**
	 * Return name of parser
	 */
	public String name(){
		return "match";
	}

}

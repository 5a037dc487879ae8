/*
 * Holds one class's hook state and its target methods, parsed from a config string by put and
 * written back by toConfig; "*" sets isAll, which overrides any listed names.
 */
package valvadex.agent.control.profile;

import java.util.ArrayList;
import java.util.List;

import valvadex.util.StringUtil;

public class DynaHook {
	public byte stat = DynaMode.NONE;
	public List<String> method;
	public boolean isAll;

	/**
	 * Method names a and b give "a,b"; a null or empty list gives "".
	 */
	public String toConfig() {
		if (isAll)
			return "*";

		if (method == null || method.size() == 0)
			return "";

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < method.size(); i++) {
			String name = method.get(i);
			if (i > 0)
				sb.append(",");
			sb.append(name);
		}
		return sb.toString();
	}

	/**
	 * Appends to names already held; a "*" token sets isAll and stops, keeping the names added
	 * before it.
	 */
	public void put(String methods) {
		String[] toks = StringUtil.tokenizer(methods, ", ;");
		for (String w : toks) {
			if ("*".equals(w)) {
				isAll = true;
				return;
			}
			if (method == null)
				method = new ArrayList<String>();
			method.add(w);
		}
	}
}

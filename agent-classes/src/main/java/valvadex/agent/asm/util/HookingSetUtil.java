package valvadex.agent.asm.util;

import java.util.ArrayList;
import java.util.List;

import valvadex.util.StrMatch;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;

public class HookingSetUtil {

	public static List<StrMatch> getMatchList(String patterns) {

		// Empty input gives a new empty list rather than null.
		if (StringUtil.isEmpty(patterns)) {
			return new ArrayList<StrMatch>();
		}

		String words[] = StringUtil.split(patterns, ',');

		List<StrMatch> outList = new ArrayList<StrMatch>();

		for (int i = 0; i < words.length; i++) {
			String x = StringUtil.trimEmpty(words[i]);
			if (x.length() > 0) {
				outList.add(new StrMatch(x.replace('.', '/')));
			}
		}
		return outList;
	}

	public static StringSet getStringSet(String s) {

		String words[] = StringUtil.split(s, ',');
		StringSet outList = new StringSet();
		for (int i = 0; i < words.length; i++) {
			String x = StringUtil.trimEmpty(words[i]);
			if (x.length() > 0) {
				outList.put(x.replace('.', '/'));
			}
		}
		return outList;
	}

}

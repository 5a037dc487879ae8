package valvadex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A text with named placeholders, "${name}" by default, e.g. "v${version}". An unclosed opening delimiter is kept
 * as text.
 */
public class ParamText {
	/**
	 * texts always holds one more element than keys; getText relies on that.
	 */
	private final List<String> texts = new ArrayList<String>();
	private final List<String> keys = new ArrayList<String>();

	public ParamText(String text) {
		this(text, "${", "}");
	}

	public ParamText(String text, String open, String close) {
		int pos = 0;
		while (true) {
			int b = text.indexOf(open, pos);
			// close is searched for only after open, so "${a" with no close stays text.
			int e = b < 0 ? -1 : text.indexOf(close, b + open.length());
			if (e < 0) {
				texts.add(text.substring(pos));
				return;
			}
			texts.add(text.substring(pos, b));
			// E.g. "v${version}-x" gives texts ["v", "-x"] and keys ["version"]; "${}" gives an
			// empty name.
			keys.add(text.substring(b + open.length(), e));
			pos = e + close.length();
		}
	}

	public List<String> getKeyList() {
		// A copy, so callers cannot change the parsed names.
		return new ArrayList<String>(keys);
	}

	/** Each placeholder gets map.get(name); a name missing from the map gives "". */
	public String getText(Map<String, String> map) {
		StringBuilder sb = new StringBuilder(texts.get(0));
		for (int i = 0; i < keys.size(); i++) {
			String v = map.get(keys.get(i));
			sb.append(v == null ? "" : v).append(texts.get(i + 1));
		}
		return sb.toString();
	}

	/** Every placeholder gets the same value. */
	public String getText(String value) {
		StringBuilder sb = new StringBuilder(texts.get(0));
		for (int i = 0; i < keys.size(); i++)
			sb.append(value).append(texts.get(i + 1));
		return sb.toString();
	}
}

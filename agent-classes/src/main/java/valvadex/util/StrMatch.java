package valvadex.util;

/**
 * A pattern where '*' stands for any text (also none): "a/b/*" is a prefix, "*Impl" a suffix, "*x*" a contains,
 * "a*b" both ends, "*" anything; without '*' the text must be equal. include(null) is false.
 */
public class StrMatch {
	private final String pattern;
	private final String[] parts;
	private final boolean anyStart, anyEnd;

	public StrMatch(String pattern) {
		this.pattern = pattern;
		this.parts = StringUtil.split(pattern, '*');
		this.anyStart = pattern.startsWith("*");
		this.anyEnd = pattern.endsWith("*");
	}

	public boolean include(String s) {
		if (s == null)
			return false;
		if (pattern.indexOf('*') < 0)
			return pattern.equals(s);
		int pos = 0;
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i];
			if (i == 0 && !anyStart) {
				if (!s.startsWith(p))
					return false;
				pos = p.length();
			} else if (i == parts.length - 1 && !anyEnd) {
				// The last part may not overlap text already matched: "ab*b" rejects "ab" because
				// 2 - 1 < 2.
				return s.length() - p.length() >= pos && s.endsWith(p);
			} else {
				// Middle parts are searched from pos, so they must appear in pattern order and
				// without overlap.
				int x = s.indexOf(p, pos);
				if (x < 0)
					return false;
				pos = x + p.length();
			}
		}
		return true;
	}
}

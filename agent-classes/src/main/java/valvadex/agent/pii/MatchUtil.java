/*
 * Masks regex matches in a string. Each match is either replaced whole or overlaid character by
 * character from its right or left end, and a '_' in the overlay keeps the original character.
 */
package valvadex.agent.pii;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchUtil {
	/**
	 * Returns origin itself when nothing matches, which PiiItem's identity check relies on. In the
	 * default mode r is passed unquoted, so a $ or backslash in it acts as a group reference or
	 * escape.
	 */
	public static String replace(Matcher m, String origin, String r, char mode) {
		boolean replaced = false;
		StringBuffer sb = new StringBuffer();
		switch (mode) {
		case '$':
			while (m.find()) {
				replaced = true;
				m.appendReplacement(sb, Matcher.quoteReplacement(right2left(m.group(0), r)));
			}
			break;
		case '^':
			while (m.find()) {
				replaced = true;
				m.appendReplacement(sb, Matcher.quoteReplacement(left2right(m.group(0), r)));
			}
			break;
		default:
			while (m.find()) {
				replaced = true;
				m.appendReplacement(sb, r);
			}
			break;
		}
		if (!replaced)
			return origin;
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Aligns r to the end of w: for example, w abcdef with r *_* gives abc*e*. Any extra leading
	 * characters of r are ignored.
	 */
	private static String right2left(String w, String r) {
		char[] r1 = r.toCharArray();
		char[] w1 = w.toCharArray();
		int wlen = w1.length;
		int rlen = r1.length;
		for (int i = wlen - 1, j = rlen - 1; i >= 0 && j >= 0; j--, i--) {
			if (r1[j] != '_')
				w1[i] = r1[j];
		}
		return new String(w1);
	}

	/**
	 * Aligns r to the start of w: abcdef with *_* gives *b*def, and extra trailing characters of r
	 * are ignored.
	 */
	private static String left2right(String w, String r) {
		char[] r1 = r.toCharArray();
		char[] w1 = w.toCharArray();
		int wlen = w1.length;
		int rlen = r1.length;
		for (int i = 0, j = 0; i < wlen && j < rlen; j++, i++) {
			if (r1[j] != '_')
				w1[i] = r1[j];
		}
		return new String(w1);
	}
	/**
	 * Demo that prints the right-aligned mask of a sample number.
	 */
	public static void main(String[] args) {
		Pattern p = Pattern.compile("(\\d{4}-\\d{4}-\\d{4}-\\d{4})");
		String s = "My card is 1234-1234-5678-0526";
		Matcher m = p.matcher(s);
		String out = MatchUtil.replace(m, s, "**__***__***", '$');
		System.out.println(out);
	}

}

/*
 * Holds one masking rule: a regex, a replacement with an optional alignment mode, and the log
 * field it targets. mask applies the rule to a LogSinkPack through MatchUtil.
 */
package valvadex.agent.pii;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvadex.lang.pack.LogSinkPack;
import valvadex.util.StringUtil;

public class PiiItem {
	private boolean isContent;
	public String field;
	public String expr;
	public Pattern pattern;
	public String replace;
	public char rp_mode;

	public PiiItem(String field, String pattern, String replace) {
		this.field = field;
		// An empty field name or "content" targets the pack's content instead of a named field.
		this.isContent = StringUtil.isEmpty(field) || "content".equals(field);
		expr = pattern;
		this.pattern = Pattern.compile(pattern);
		this.replace = replace;
		// replace must not be null. A trailing '$' is checked before a leading '^', so ^**$ gives
		// mode '$' with the replacement ^**.
		if (replace.length() < 1) {
			this.replace = replace;
			rp_mode = 0;
		} else if (replace.charAt(replace.length() - 1) == '$') {
			this.replace = replace.substring(0, replace.length() - 1);
			rp_mode = '$';
		} else if (replace.charAt(0) == '^') {
			this.replace = replace.substring(1, replace.length());
			rp_mode = '^';
		} else {
			this.replace = replace;
			rp_mode = 0;
		}
	}

	public void mask(LogSinkPack p) {
		if (isContent) {
			if (StringUtil.isEmpty(p.content))
				return;
			Matcher matcher = pattern.matcher(p.content);
			p.content = MatchUtil.replace(matcher, p.content, replace, rp_mode);
		} else {
			String text = p.fields.getText(field);
			if (StringUtil.isEmpty(text))
				return;
			Matcher matcher = pattern.matcher(text);
			String newText = MatchUtil.replace(matcher, text, replace, rp_mode);
			// This is an identity check: MatchUtil returns the same string when nothing matched,
			// so the field is written back only after a change.
			if (newText != text) {
				p.fields.put(field, newText);
			}
		}
	}
	
	/**
	 * Requires the whole string to match, unlike mask, which replaces every match found inside the
	 * text.
	 */
	public boolean hasMatch(String s) {
		Matcher matcher = pattern.matcher(s);
		return matcher.matches();
	}
}

/*
 * Keeps the active PII masking rules built from ConfPIIMask and applies them to log sink packs and
 * SQL bind parameters. update rebuilds each rule set only when its item-list string changes,
 * building it in a local and then assigning the static field. Log sink rules are grouped by
 * category and applied in order. An SQL parameter is replaced whole by pii_mask_sql_replace when
 * any SQL pattern fully matches it, with hash caches that skip repeat matching.
 */
package valvadex.agent.pii;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPIIMask;
import valvadex.lang.pack.LogSinkPack;
import valvadex.util.IntLinkedSet;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class PiiMask {
	static StringKeyLinkedMap<List<PiiItem>> table = new StringKeyLinkedMap<List<PiiItem>>();
	static List<Pattern> sqlMask = new ArrayList<Pattern>();
	/**
	 * The last applied item-list strings; comparing against them lets update skip rebuilding when
	 * the config is unchanged.
	 */
	static String confLogSink = "";
	static String confSql = "";

	public static void update() {
		updateLogSink();
		updateSql();
	}

	private static void updateLogSink() {
		String val = StringUtil.trimToEmpty(ConfPIIMask.pii_mask_logsink_items);
		if (val.equals(confLogSink))
			return;
		confLogSink = val;

		// The create override makes intern return a new empty list for a category seen for the
		// first time, so each category's rules collect in config order.
		StringKeyLinkedMap<List<PiiItem>> tmp = new StringKeyLinkedMap<List<PiiItem>>() {
			protected List<PiiItem> create(String key) {
				return new ArrayList<PiiItem>();
			};
		};
		String[] ids = StringUtil.tokenizer(val, ",");
		for (String id : ids) {
			String category = ConfPIIMask.getLogSinkProperty(id, "category");
			String pattern = ConfPIIMask.getLogSinkProperty(id, "pattern");
			String field = ConfPIIMask.getLogSinkProperty(id, "field");
			String replace = ConfPIIMask.getLogSinkProperty(id, "replace");
			if (StringUtil.isEmpty(category) || StringUtil.isEmpty(pattern)) {
				Logger.println("logsink pii config for [" + id + "] is empty or invalid");
				continue;
			}
			// An item without its own replace uses the shared default.
			if (StringUtil.isEmpty(replace))
				replace = ConfPIIMask.pii_mask_logsink_replace;
			tmp.intern(category).add(new PiiItem(field, pattern, replace));
		}
		table = tmp;
	}

	public static void updateSql() {
		String val = StringUtil.trimToEmpty(ConfPIIMask.pii_mask_sql_items);
		if (val.equals(confSql))
			return;
		confSql = val;

		List<Pattern> tmp = new ArrayList<Pattern>();
		String[] ids = StringUtil.tokenizer(val, ",");
		for (String id : ids) {
			String pattern = ConfPIIMask.getSqlProperty(id, "pattern");
			if (StringUtil.isEmpty(pattern)) {
				Logger.println("sql pii config for [" + id + "] is empty or invalid");
				continue;
			}
			tmp.add(Pattern.compile(pattern));
		}
		sqlMask = tmp;
		// The caches are renewed because their entries were decided against the previous patterns.
		sql_p1_has = new IntLinkedSet().setMax(5000);
		sql_p1_not = new IntLinkedSet().setMax(5000);
		sql_p2_has = new IntLinkedSet().setMax(5000);
		sql_p2_not = new IntLinkedSet().setMax(5000);
	}

	/**
	 * Items of the pack's category run in config order, each seeing the text left by the one
	 * before; a category with no rules leaves the pack untouched.
	 */
	public static void parseLogSink(LogSinkPack p) {
		List<PiiItem> list = table.get(p.category);
		if (list == null)
			return;
		for (PiiItem pm : list) {
			pm.mask(p);
		}
	}

	private static IntLinkedSet sql_p1_has = new IntLinkedSet().setMax(5000);
	private static IntLinkedSet sql_p1_not = new IntLinkedSet().setMax(5000);
	private static IntLinkedSet sql_p2_has = new IntLinkedSet().setMax(5000);
	private static IntLinkedSet sql_p2_not = new IntLinkedSet().setMax(5000);

	/**
	 * P1 and P2 keep separate caches, so the same sqlHash can be cached as matching for one and
	 * not for the other.
	 */
	public static String parseSqlP1(int sqlHash, String param) {
		if (sqlMask.size() == 0 || StringUtil.isEmpty(param))
			return param;
		return exec(sqlHash, param, sql_p1_has, sql_p1_not);
	}

	public static String parseSqlP2(int sqlHash, String param) {
		if (sqlMask.size() == 0 || StringUtil.isEmpty(param))
			return param;
		return exec(sqlHash, param, sql_p2_has, sql_p2_not);
	}

	/**
	 * A match is cached per sqlHash, so later params with the same hash are masked without
	 * matching; a no-match is cached only for that sqlHash and param, so another param of the
	 * statement is matched again. The caches are reset when sqlMask is reloaded.
	 */
	private static String exec(int sqlHash, String param, IntLinkedSet sql_has,
			IntLinkedSet sql_not) {
		// Key for the no-match cache: for example, sqlHash 6 and a param hash of 3 give 6 ^ 3 = 5.
		// All four sets are created with setMax(5000).
		int checked = sqlHash ^ param.hashCode();
		if (sql_not.contains(checked))
			return param;
		if (sql_has.contains(sqlHash))
			return ConfPIIMask.pii_mask_sql_replace;
		for (Pattern m : sqlMask) {
			Matcher match = m.matcher(param);
			if (match.matches()) {
				sql_has.put(sqlHash);
				return ConfPIIMask.pii_mask_sql_replace;
			}
		}
		sql_not.put(checked);
		return param;
	}
}

/*
 * Packs two options into one int stored under the "!rectype" tag of a TagCountPack. The low four
 * bits hold the fold/pk option and bits 4 to 7 hold the stat option. Each setter reads the current
 * value, clears only its own nibble and ORs in the new one, so one field can change without
 * touching the other; setOpt replaces the whole value.
 */
package valvadex.agent.lang;

import valvadex.lang.pack.TagCountPack;

public class TagCountRecType {

	private static final String RECTYPE = "!rectype";

	// low 4 bits: fold / pk option
	public final static int PLAT_DEFAULT = 0x01;
	public final static int FOLD_WITH_ID = 0x02;
	public final static int FOLD_PK_WITH_ID = 0x03;
	public final static int PLAT_PK = 0x04;

	// next 4 bits: stat option
	public final static int STAT_NORMAL = 0x00;
	public final static int STAT_NOTHING_TO_BUILD = 0x10;
	public final static int STAT_NORMAL_PLUS_1M = 0x20;
	public final static int STAT_1H_ONLY = 0x30;

	public static void setOpt(TagCountPack p, int opt) {
		p.tags.put(RECTYPE, opt);
	}

	/**
	 * Example: a stored 0x21 with opt 0x02 gives 0x02 | (0x21 & 0xfffffff0 = 0x20) = 0x22. Any opt
	 * bits above 0x0f are dropped.
	 */
	public static void setFoldAndPkOpt(TagCountPack p, int opt) {
		opt = opt & 0x0f;
		int org = p.tags.getInt(RECTYPE) & 0xfffffff0;
		p.tags.put(RECTYPE, opt | org);
	}

	/**
	 * Any opt bits outside 0xf0 are dropped, so STAT_1H_ONLY (0x30) applied to a stored 0x02 gives
	 * 0x32.
	 */
	public static void setStatOpt(TagCountPack p, int opt) {
		opt = opt & 0x000000f0;
		int org = p.tags.getInt(RECTYPE) & 0xffffff0f;
		p.tags.put(RECTYPE, opt | org);
	}

	public static int getStatOpt(TagCountPack p) {
		return p.tags.getInt(RECTYPE) & 0x000000f0;
	}

	public static int getFoldAndPkOpt(TagCountPack p) {
		return p.tags.getInt(RECTYPE) & 0xf;
	}

	public static String printOpt(TagCountPack p) {
		// Prints the whole stored value with both nibbles, for example 0x32.
		return "0x" + Integer.toHexString(p.tags.getInt(RECTYPE));
	}
}

package valvadex.util;

/**
 * Packs two halves into one number, high half first: composite(int,int) gives a long, composite(short,short) an
 * int. A pcode is composite(wsid, composite(prodId, sysId)).
 */
public class BitUtil {
	public static long composite(int hi, int lo) {
		// lo is masked so a negative low half cannot sign-extend over the high bits; composite(1,
		// -1) gives 0x1FFFFFFFF.
		return ((long) hi << 32) | (lo & 0xffffffffL);
	}

	public static int composite(short hi, short lo) {
		return (hi << 16) | (lo & 0xffff);
	}

	public static int getHigh(long v) {
		return (int) (v >>> 32);
	}

	public static int getLow(long v) {
		// Keeps the low 32 bits, undoing composite(hi, lo).
		return (int) v;
	}

	/** The low 16 bits, unsigned (e.g. the major of a class-file version). */
	public static int getLow(int v) {
		return v & 0xffff;
	}
}

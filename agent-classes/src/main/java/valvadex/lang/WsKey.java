package valvadex.lang;

import valvadex.util.BitUtil;

/**
 * A workspace pcode: the high 32 bits are the workspace id, the low 32 bits the product (high 16) and the system id
 * (low 16). A pcode with a positive high half is a workspace pcode.
 */
public class WsKey {
	public int wsid;
	public short product;
	public short sysid;

	public WsKey(int wsid, short product, short sysid) {
		this.wsid = wsid;
		this.product = product;
		this.sysid = sysid;
	}

	public long toLongPcode() {
		return BitUtil.composite(wsid, BitUtil.composite(product, sysid));
	}

	public static WsKey createFromPcode(long pcode) {
		int low = BitUtil.getLow(pcode);
		// low >>> 16 takes the upper half of the low word and the casts keep 16 bits. Both halves
		// are signed, so 0xFFFF reads -1.
		return new WsKey(BitUtil.getHigh(pcode), (short) (low >>> 16), (short) low);
	}

	public static boolean isWorkspace(long pcode) {
		// A zero or negative high half is not a workspace.
		return BitUtil.getHigh(pcode) > 0;
	}

	public String desc() {
		return "wsid=" + wsid + ",product=" + product + ",sysid=" + sysid;
	}

	public static String toString(long pcode) {
		// For a non-workspace pcode this is just the number.
		return isWorkspace(pcode) ? pcode + "(" + createFromPcode(pcode).desc() + ")" : Long.toString(pcode);
	}
}

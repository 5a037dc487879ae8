package valvadex.net;

/**
 * Frame codes. A code &gt;= 0 is a data frame whose low two bits are the secure mask (HIDE or ENCRYPT);
 * ONE_WAY (4) lies outside the mask. Negative codes are session commands.
 */
public class NetFlag {
	public static final byte NORMAL = 0;
	public static final byte HIDE = 1;
	public static final byte ENCRYPT = 2;
	public static final byte ONE_WAY = 4;
	public static final byte HANDSHAKE = -1;
	public static final byte TIME_SYNC = -2;
	public static final byte SYSID = -7;

	/** HIDE, ENCRYPT, or 0 for a plain frame and for session commands. */
	public static int getSecureMask(byte flag) {
		// Negative commands are excluded because their low bits are set, e.g. HANDSHAKE is -1 and
		// -1 & 0x03 is 3.
		return flag < 0 ? 0 : flag & 0x03;
	}
}

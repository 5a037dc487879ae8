/*
 * Resolves and caches the system id and pcode for the applog platform, 701. isInitialized tries
 * three sources in order: the cached id, an id stored locally through WsSysConf, and a network
 * request whose result is then stored back. Each success also recomputes the pcode that getPcode
 * returns.
 */
package valvadex.logsink.workspace;

import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.WsSysConf;
import valvadex.agent.net.GetSysIdWithNewTCP;
import valvadex.lang.WsKey;

public class LogSinkInfo {
	public static final short PLATFORM_APPLOG = 701;
	public static short SYSID = 0;
	public static String PROPERTY_KEY_PREFIX = "property701@";
	private static long pcode;

	public static int getOid() {
		return SecurityMaster.getInstance().OID;
	}
	public static long getPcode() {
		return pcode;
	}
	public static boolean isInitialized() {
		if (SYSID > 0)
			return true;
		if (SecurityMaster.isWorkspace == false)
			return false;
		SecurityMaster secu = SecurityMaster.getInstance();
		if (secu.OID == 0)
			return false;
		short sysid = WsSysConf.read(PLATFORM_APPLOG);
		if (sysid > 0) {
			SYSID = sysid;
			updatePcode(secu);
			return true;
		}
		try {
			sysid = GetSysIdWithNewTCP.requestForSysId(secu.WSID, PLATFORM_APPLOG, secu.OID);
			// A non-positive reply leaves SYSID at 0, so a later call retries.
			if (sysid <= 0)
				return false;
			WsSysConf.reset(PLATFORM_APPLOG, sysid);
			SYSID = sysid;
			updatePcode(secu);
			return true;
		} catch (Throwable e) {
			// Failures are logged and reported as not initialized, so callers retry later.
			Logger.println(e.getMessage());
			return false;
		}

	}

	private static void updatePcode(SecurityMaster secu) {
		pcode = new WsKey(secu.WSID, PLATFORM_APPLOG, SYSID).toLongPcode();
		Logger.green("LogSink PCODE="+WsKey.toString(pcode));
	}
	
}

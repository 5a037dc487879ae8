/*
 * Singleton holding the agent's identity and its license-derived security state. init applies the
 * current access key and registers a configuration observer, so a changed key rebuilds PCODE, the
 * secure key and a Cypher built from it. A workspace license composes PCODE from the workspace id,
 * product id and a system id stored through WsSysConf. decideAgentOnameOid derives the agent's IP
 * value, object name and object id, publishing them to Configure and to system properties.
 */
package valvadex.agent;

import valvadex.agent.boot.JavaTypeEnum;
import valvadex.agent.tools.KubeNaming;
import valvadex.agent.util.OidUtil;
import valvadex.io.DataInputX;
import valvadex.lang.License;
import valvadex.lang.WsKey;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.slog.SLog;
import valvadex.util.AnsiPrint;
import valvadex.util.BitUtil;
import valvadex.util.CastUtil;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

public class SecurityMaster {
	public long PCODE;
	public int OID;
	public String ONAME;
	public int IP;
	public int MAC_HASH;

	public byte[] SECURE_KEY;
	public Cypher cypher;

	private static SecurityMaster instance = new SecurityMaster();

	public final static SecurityMaster getInstance() {
		return instance;
	}

	/**
	 * Access key last applied, compared on each configuration change.
	 */
	String lastAccessKey = null;

	public void init() {
		update();
		ConfObserver.add("SecurityMaster", new Runnable() {
			public void run() {
				update();
			}
		});
	}

	private void update() {
		Configure conf = Configure.getInstance();
		String thisAccessKey = conf.accessKey;
		if (StringUtil.isNotEmpty(thisAccessKey)) {
			// Rebuilds only when no cypher exists yet or the key changed, so repeated
			// notifications with the same key do nothing.
			if (cypher == null || (!thisAccessKey.equals(lastAccessKey))) {
				lastAccessKey = thisAccessKey;
				update(thisAccessKey);
			}
		}
	}

	public void update(String thisAccessKey) {
		try {
			resetLicense(thisAccessKey);
		} catch (Exception e) {
			Logger.println(
					AnsiPrint.red("ValvaDex AccessKey Error :" + e.getMessage()));
		}
	}

	/**
	 * Static, set from whichever license was applied last.
	 */
	public static boolean isWorkspace;

	public int WSID = 0;
	public short SYS_ID = 0;
	public short PROD_ID = 101;

	private void resetLicense(String lic) {
		License.Key key = License.getKey(lic);

		// A positive BitUtil.getHigh of the license pcode marks a workspace key, and that value
		// becomes WSID.
		int wsid = BitUtil.getHigh(key.pcode);
		if (wsid > 0) {
			isWorkspace = true;
			short sysid = WsSysConf.read(PROD_ID);
			// A stored system id replaces SYS_ID only when positive; otherwise the current SYS_ID,
			// initially 0, is kept.
			if (sysid > 0) {
				SYS_ID = sysid;
			}
			WSID = wsid;
			// PCODE nests two composites: WSID with the pair of PROD_ID and SYS_ID, so a changed
			// SYS_ID changes PCODE.
			PCODE = BitUtil.composite(wsid, BitUtil.composite(PROD_ID, SYS_ID));
		} else {
			isWorkspace = false;
			PCODE = key.pcode;
		}
		Configure.PCODE = PCODE;
		Logger.green("PCODE=" + WsKey.toString(PCODE));
		this.SECURE_KEY = key.security_key;
		cypher = new Cypher(SECURE_KEY, 0);
	}

	/**
	 * Only a positive sysid is persisted, but SYS_ID and PCODE are recomputed from any value, zero
	 * included.
	 */
	public long resetSysId(short sysid) {
		if (sysid > 0) {
			WsSysConf.reset(PROD_ID, sysid);
		}
		SYS_ID = sysid;
		PCODE = BitUtil.composite(WSID, BitUtil.composite(PROD_ID, SYS_ID));
		Configure.PCODE = PCODE;
		Logger.green("PCODE=" + WsKey.toString(PCODE));
		return PCODE;
	}

	private long lastOid = 0;

	public void decideAgentOnameOid(String myIp, int mac) {
		System.setProperty("valvadex.ip", myIp);
		// An address with a colon cannot be read as four IPv4 bytes, so IP holds its hash instead.
		if (myIp != null && myIp.indexOf(":") >= 0) {
			IP = HashUtil.hash(myIp);
		} else {
			IP = DataInputX.toInt(IPUtil.toBytes(myIp), 0);
		}
		MAC_HASH = mac;

		String oname = StringUtil.trim(System.getProperty("valvadex.oname"));
		// An explicit valvadex.oname bypasses the naming pattern and returns before the port, pid
		// and name-pattern steps below.
		if (StringUtil.isNotEmpty(oname)) {
			OID = OidUtil.mkOid(oname);
			ONAME = oname;
			Configure.OID = OID;
			System.setProperty("valvadex.oid", Integer.toString(OID));
			Logger.setProcName(oname);
			Logger.println(
					AnsiPrint.red("OID: " + OID + " ONAME: " + ONAME + " IP: " + IPUtil.toString(IP)) + " PID: "
							+ SysJMX.getProcessPID());
			return;
		}

		Configure conf = Configure.getInstance();
		OidUtil ou = new OidUtil();
		ou.setIp(IPUtil.toString(IP));

		int service_port = CastUtil.cint(System.getProperty("valvadex.port"));
		ou.setPort(service_port);
		ou.setPid(SysJMX.getProcessPID());
		System.setProperty("valvadex.pid", Integer.toString(SysJMX.getProcessPID()));
		ou.setHostName(SysJMX.getHostName());
		ou.setType(JavaTypeEnum.getShortName(System.getProperty("valvadex.type", "AP")));
		ou.setCmd(System.getProperty("sun.java.command"));
		ou.setAttr("okind", conf.OKIND_NAME);
		String podhash = KubeNaming.podHash(conf);
		if (podhash != null)
			ou.setAttr("podhash", podhash);

		// Micro mode uses the Kubernetes default pattern; a known service port gives
		// {type}-{ip2}-{ip3}-{port}, otherwise the pid takes the port's place.
		// valvadex.name.default overrides each default, and valvadex.name overrides the chosen
		// pattern.
		String defName;
		if (conf.VALVADEX_MICRO_ENABLED) {
			defName = conf.getValue("valvadex.name.default",
					KubeNaming.microDefaultPattern(conf, service_port, podhash));
		} else if (service_port > 0) {
			defName = conf.getValue("valvadex.name.default", "{type}-{ip2}-{ip3}-{port}");
		} else {
			defName = conf.getValue("valvadex.name.default", "{type}-{ip2}-{ip3}-{pid}");
		}
		oname = ou.mkOname(conf.getValue("valvadex.name", defName));
		OID = OidUtil.mkOid(oname);
		ONAME = oname;
		Configure.OID = OID;
		Logger.setProcName(oname);
		System.setProperty("valvadex.oid", Integer.toString(OID));
		System.setProperty("valvadex.oname", ONAME);
		// Logs the identity only when the OID differs from the previous call, so repeated calls
		// with the same name stay quiet.
		if (lastOid != OID) {
			lastOid = OID;
			Logger.println(SLog.n("oid", OID).a("oname", ONAME).a("ip", IPUtil.toString(IP)).a("pid", SysJMX.getProcessPID())
					.a("name-pattern", defName).cyan());
		}
	}
}

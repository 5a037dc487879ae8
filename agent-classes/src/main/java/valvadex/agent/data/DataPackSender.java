package valvadex.agent.data;

import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.AgentPropertyPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.HvTextPack;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.LogSinkZipPack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.pack.ZipPack;
import valvadex.net.NetFlag;
import valvadex.util.CompressUtil;
import valvadex.util.DateUtil;

/**
 * Puts packs on the TcpRequestMgr queues. Packs of this agent get its pcode, oid, okind and onode;
 * one-way packs keep their own pcode.
 */
public class DataPackSender {

	/**
	 * Overwrites the identity fields on the pack itself and returns the same object.
	 */
	public static <T extends AbstractPack> T setInfo(T p) {
		SecurityMaster secu = SecurityMaster.getInstance();
		Configure conf = Configure.getInstance();
		p.pcode = secu.PCODE;
		p.oid = secu.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		return p;
	}

	/** The plain flag: block encryption once the session runs with a cypher level. */
	private static int flag() {
		return Configure.getInstance().cypher_level > 0 ? NetFlag.ENCRYPT : 0;
	}

	public static void send(AbstractPack p) {
		send(p, false);
	}

	public static void send(AbstractPack p, boolean flush) {
		// The encryption flag follows the current cypher_level at the time of each call.
		TcpRequestMgr.getInstance().add(flag(), flush, setInfo(p));
	}

	/** Counter packs take the path that counts the packs still waiting to be written. */
	public static void send(CounterPack1 p) {
		TcpRequestMgr.getInstance().add(flag(), true, setInfo(p));
	}

	/** Profiles go to the second queue. */
	public static void send(ProfilePack p) {
		TcpRequestMgr.getInstance().addProfile(flag(), false, setInfo(p));
	}

	/**
	 * The pack is queued without setInfo, so it keeps the identity fields it already has.
	 */
	public static void sendTest(CounterPack1 p) {
		TcpRequestMgr.getInstance().add(flag(), true, p);
	}

	/**
	 * The HIDE flag is used in place of the cypher flag, so ENCRYPT is never set on this path.
	 */
	public static void sendResponseHide(ParamPack p) {
		TcpRequestMgr.getInstance().add(NetFlag.HIDE, true, setInfo(p));
	}

	public static void sendBoot(ParamPack p) {
		send(p, true);
	}

	public static void sendHitMap(AbstractPack p) {
		send(p, false);
	}

	public static void sendLogSink(LogSinkPack p, boolean flush) {
		send(p, flush);
	}

	public static void sendLogSink(LogSinkZipPack p) {
		send(p, false);
	}

	public static void sent(TextPack p) {
		send(p, false);
	}

	public static void sentZip(TextPack p) {
		sendZip(p);
	}

	public static void sentZip(HvTextPack p) {
		sendZip(p);
	}

	private static void sendZip(AbstractPack p) {
		ZipPack zp = new ZipPack();
		zp.time = DateUtil.currentTime();
		zp.recordCount = 1;
		// The inner pack is stamped before serializing. The outer ZipPack is stamped again when it
		// is sent.
		zp.records = DataOutputX.toBytes(setInfo(p));
		zip(zp);
	}

	/** Several packs in one compressed ZipPack. */
	public static void sendActiveStackZip(List<AbstractPack> packs) {
		DataOutputX out = new DataOutputX();
		for (AbstractPack p : packs) {
			out.write(DataOutputX.toBytes(p));
		}
		ZipPack zp = new ZipPack();
		zp.time = DateUtil.currentTime();
		zp.recordCount = packs.size();
		zp.records = out.toByteArray();
		zip(zp);
	}

	private static void zip(ZipPack zp) {
		// Status 1 is always set together with compressing the records.
		zp.status = 1;
		zp.records = CompressUtil.doZip(zp.records);
		send(zp, false);
	}

	/**
	 * One-way packs skip both setInfo and the cypher flag.
	 */
	public static void sendOneWay(AbstractPack p, boolean flush) {
		TcpRequestMgr.getInstance().add(NetFlag.ONE_WAY, flush, p);
	}

	/** The pack carries the pcode of the product it is routed to, so it goes one-way. */
	public static void sendToRouter(AgentPropertyPack p) {
		TcpRequestMgr.getInstance().add(NetFlag.ONE_WAY, true, p);
	}
}

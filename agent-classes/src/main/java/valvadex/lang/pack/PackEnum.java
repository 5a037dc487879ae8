/*
 * Maps each pack type code to a new empty pack, so a reader can build the right object from the
 * code it finds in front of a pack's body. Most codes map to one class. Each stat code pair, a
 * base code and its _1M code, maps to one stat class that receives the code and returns it from
 * getPackType, so a pack keeps the code it was read under. An unknown code gives null, which
 * callers must handle.
 */
package valvadex.lang.pack;

/**
 * Pack type codes, the short in front of every pack that DataOutputX.toBytes(pack) writes, and the
 * factory DataInputX.readPack() uses. Stat packs take their code through the constructor.
 */
public class PackEnum {
	public final static short PARAM_PACK = 0x0100; // 256
	public final static short EVENT_PACK = 0x0200;
	public final static short COUNTER_PACK1 = 0x0301;
	public final static short HITMAP_PACK1 = 0x0401;
	public final static short HITVIEW_PACK = 0x0402;
	public final static short REALTIME_USER_PACK1 = 0x0501;
	public final static short ACTIVE_STACK_PACK1 = 0x0601;
	public final static short TEXT_PACK = 0x0700; // 1792
	public final static short ZIP_PACK = 0x0800;
	public final static short TAG_COUNT_PACK = 0x1601;
	public final static short LOGSINK_PACK = 0x1701;
	public final static short LOGSINK_ZIP_PACK = 0x1702;
	public final static short AGENT_PROPERTY_PACK = 0x170E; // 5902

	// profile, statistics and openmx pack codes: 0x09xx-0x12xx are theirs
	// reserved, code given to the constructor: 2306 StatTransactionPack1, 2321 StatGeneralPack,
	// 2561 StatSqlPack, 2817 StatHttpcPack, 3073 StatErrorPack, 4353 StatRemoteIpPack, 4610 StatUserAgentPack1
	public final static short STAT_TRANSACTION = 0x0900;
	/**
	 * The code just above, 0x0900, builds the older StatTransactionPack with no code argument,
	 * while this code and its _1M code share StatTransactionPack1.
	 */
	public final static short STAT_TRANSACTION1 = 0x0901;
	/**
	 * Each _1M code is its base code plus one, as in 0x0901 and 0x0902; the stat class stores
	 * whichever code it was created with.
	 */
	public final static short STAT_TRANSACTION1_1M = 0x0902; // 2306
	public final static short STAT_GENERAL = 0x0910;
	public final static short STAT_GENERAL_1M = 0x0911; // 2321
	public final static short STAT_SQL = 0x0A00;
	public final static short STAT_SQL_1M = 0x0A01; // 2561
	public final static short STAT_HTTPC = 0x0B00;
	public final static short STAT_HTTPC_1M = 0x0B01; // 2817
	public final static short STAT_ERROR = 0x0C00;
	public final static short STAT_ERROR_1M = 0x0C01; // 3073
	public final static short ERROR_SNAP = 0x0C11;
	public final static short PROFILE = 0x0D01;
	public final static short PROFILE_STEP_SPLIT = 0x0D02;
	public final static short HV_TEXT = 0x0E01;
	public final static short OPENMX = 0x0F01;
	public final static short OPENMX_HELP = 0x0F02;
	public final static short STAT_REMOTE_IP = 0x1100;
	public final static short STAT_REMOTE_IP_1M = 0x1101; // 4353
	public final static short STAT_USER_AGENT1 = 0x1201;
	public final static short STAT_USER_AGENT1_1M = 0x1202; // 4610

	/**
	 * An empty pack of the type, or null for an unknown code.
	 */
	public static Pack create(short type) {
		// Adding a pack type needs both a constant above and a case here; without the case the
		// factory returns null for that code.
		switch (type) {
		case PARAM_PACK:
			return new ParamPack();
		case EVENT_PACK:
			return new EventPack();
		case COUNTER_PACK1:
			return new CounterPack1();
		case HITMAP_PACK1:
			return new HitMapPack1();
		case HITVIEW_PACK:
			return new HitViewPack();
		case REALTIME_USER_PACK1:
			return new RealtimeUserPack1();
		case ACTIVE_STACK_PACK1:
			return new ActiveStackPack1();
		case TEXT_PACK:
			return new TextPack();
		case ZIP_PACK:
			return new ZipPack();
		case TAG_COUNT_PACK:
			return new TagCountPack();
		case LOGSINK_PACK:
			return new LogSinkPack();
		case LOGSINK_ZIP_PACK:
			return new LogSinkZipPack();
		case AGENT_PROPERTY_PACK:
			return new AgentPropertyPack();
		// Takes no code because this class always returns STAT_TRANSACTION from getPackType.
		case STAT_TRANSACTION:
			return new StatTransactionPack();
		case STAT_TRANSACTION1:
		// Falls through on purpose: both codes build the same class, and it is passed the code it
		// was read under so that writing it again sends that same code.
		case STAT_TRANSACTION1_1M:
			return new StatTransactionPack1(type);
		case STAT_GENERAL:
		case STAT_GENERAL_1M:
			return new StatGeneralPack(type);
		case STAT_SQL:
		case STAT_SQL_1M:
			return new StatSqlPack(type);
		case STAT_HTTPC:
		case STAT_HTTPC_1M:
			return new StatHttpcPack(type);
		case STAT_ERROR:
		case STAT_ERROR_1M:
			return new StatErrorPack(type);
		case STAT_REMOTE_IP:
		case STAT_REMOTE_IP_1M:
			return new StatRemoteIpPack(type);
		case STAT_USER_AGENT1:
		case STAT_USER_AGENT1_1M:
			return new StatUserAgentPack1(type);
		case ERROR_SNAP:
			return new ErrorSnapPack1();
		case PROFILE:
			return new ProfilePack();
		case PROFILE_STEP_SPLIT:
			return new ProfileStepSplitPack();
		case HV_TEXT:
			return new HvTextPack();
		case OPENMX:
			// The two OPENMX packs come from the open subpackage and are named in full because it
			// is not imported.
			return new valvadex.lang.pack.open.OpenMxPack();
		case OPENMX_HELP:
			return new valvadex.lang.pack.open.OpenMxHelpPack();
		}
		// Returns null rather than throwing an exception, so the caller decides how to skip a pack
		// it cannot build.
		return null;
	}
}

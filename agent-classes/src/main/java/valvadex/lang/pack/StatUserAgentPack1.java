/*
 * Counts transactions per user-agent hash, written after dataStartTime with StatRemoteIpPack's
 * table layout, so the two packs stay in step if that layout changes. The constructor's code is
 * what getPackType returns.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.IntIntMap;

/** Transaction count per user-agent hash. */
public class StatUserAgentPack1 extends AbstractPack {
	private short packType;
	public long dataStartTime;
	public IntIntMap userAgents = new IntIntMap();

	public StatUserAgentPack1() {
		this(PackEnum.STAT_USER_AGENT1);
	}

	public StatUserAgentPack1(short packType) {
		this.packType = packType;
	}

	public short getPackType() {
		return packType;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeLong(dataStartTime);
		StatRemoteIpPack.writeTable(out, userAgents);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		dataStartTime = in.readLong();
		userAgents = StatRemoteIpPack.readTable(in);
		return this;
	}
}

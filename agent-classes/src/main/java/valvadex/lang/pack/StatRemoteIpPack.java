/*
 * Writes dataStartTime and an int-to-int count table after the AbstractPack fields. writeTable and
 * readTable are package-visible so StatUserAgentPack1 shares the layout: the entry count as a
 * decimal, then for each entry the key as an int and its count as a decimal.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.IntEnumer;
import valvadex.util.IntIntMap;

/** Transaction count per remote IP (as int). */
public class StatRemoteIpPack extends AbstractPack {
	private short packType;
	public long dataStartTime;
	public IntIntMap iptable = new IntIntMap();

	public StatRemoteIpPack() {
		this(PackEnum.STAT_REMOTE_IP);
	}

	public StatRemoteIpPack(short packType) {
		this.packType = packType;
	}

	public short getPackType() {
		return packType;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeLong(dataStartTime);
		writeTable(out, iptable);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		dataStartTime = in.readLong();
		iptable = readTable(in);
		return this;
	}

	static void writeTable(DataOutputX out, IntIntMap t) {
		out.writeDecimal(t.size());
		// Entry order follows the map's enumeration; readTable puts each pair back into a map, so
		// the order does not matter to it.
		for (IntEnumer en = t.keys(); en.hasMoreElements();) {
			int k = en.nextInt();
			out.writeInt(k).writeDecimal(t.get(k));
		}
	}

	static IntIntMap readTable(DataInputX in) {
		int n = (int) in.readDecimal();
		IntIntMap t = new IntIntMap();
		for (int i = 0; i < n; i++)
			t.put(in.readInt(), (int) in.readDecimal());
		return t;
	}
}

package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.IntList;
import valvadex.util.LongList;

/**
 * Statistics as named parallel columns (row i of every column is one entry); id tells which set
 * of columns it is (dom, login, referer, mt, status-url, ip-url).
 */
public class StatGeneralPack extends AbstractPack {
	private short packType;
	public long dataStartTime;
	public String id;
	public MapValue data = new MapValue();

	public StatGeneralPack() {
		this(PackEnum.STAT_GENERAL);
	}

	public StatGeneralPack(short packType) {
		this.packType = packType;
	}

	public short getPackType() {
		return packType;
	}

	/**
	 * Values go in list order, so index i lines up with row i of the other columns put the same
	 * way.
	 */
	public void put(String key, IntList list) {
		ListValue lv = data.newList(key);
		for (int i = 0; i < list.size(); i++)
			lv.add(list.get(i));
	}

	public void put(String key, LongList list) {
		ListValue lv = data.newList(key);
		for (int i = 0; i < list.size(); i++)
			lv.add(list.get(i));
	}

	public void write(DataOutputX out) {
		super.write(out);
		// data goes through writeValue, so read() takes it back with readValue and casts it to
		// MapValue.
		out.writeLong(dataStartTime).writeText(id).writeValue(data);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		dataStartTime = in.readLong();
		id = in.readText();
		data = (MapValue) in.readValue();
		return this;
	}
}

/*
 * A command pack: an int id, a request id, a response flag and a string-keyed value table, written
 * in that order after the AbstractPack fields. The typed getters and chained put methods all work
 * on the one table, and reponse() sets the flag on the same object so the reply keeps its id and
 * requestId.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.StringEnumer;

/**
 * A command (id) with named values. The collector sends it as a request with its own requestId; the
 * agent fills in the answer and sends the same pack back through reponse(), so the reply carries
 * the request's id and the collector can match it.
 */
public class ParamPack extends AbstractPack {
	public int id;
	public long requestId;
	public boolean response;
	/**
	 * Private so that access goes through put and get; remove and clear replace this map object
	 * instead of editing it.
	 */
	private MapValue table = new MapValue();

	public short getPackType() {
		return PackEnum.PARAM_PACK;
	}

	/**
	 * Returns this so the answer can be built and sent in one chain; nothing else is reset.
	 */
	public ParamPack reponse() {
		this.response = true;
		return this;
	}

	public ParamPack put(String key, Value v) {
		table.put(key, v);
		return this;
	}

	public ParamPack put(String key, String v) {
		table.put(key, v);
		return this;
	}

	public ParamPack put(String key, long v) {
		table.put(key, v);
		return this;
	}

	public Value get(String key) {
		return table.get(key);
	}

	public String getText(String key) {
		return table.getText(key);
	}

	public int getInt(String key) {
		return table.getInt(key);
	}

	public long getLong(String key) {
		return table.getLong(key);
	}

	public boolean getBoolean(String key) {
		return table.getBoolean(key);
	}

	/**
	 * Gives null both when the key is missing and when it holds another value type, so callers
	 * must check the result.
	 */
	public ListValue getList(String key) {
		Value v = table.get(key);
		return v instanceof ListValue ? (ListValue) v : null;
	}

	/**
	 * When the key is present, copies every other entry into a new map in one pass over the table
	 * and swaps it in. When the key is absent, the table stays as it is and null comes back.
	 */
	public Value remove(String key) {
		Value old = table.get(key);
		if (old != null) {
			MapValue m = new MapValue();
			for (StringEnumer en = table.keys(); en.hasMoreElements();) {
				String k = en.nextString();
				if (!k.equals(key))
					m.put(k, table.get(k));
			}
			table = m;
		}
		return old;
	}

	public void clear() {
		table = new MapValue();
	}

	/**
	 * Merges the entries into the current table; a null map changes nothing.
	 */
	public ParamPack setMapValue(MapValue m) {
		if (m != null)
			table.putAll(m);
		return this;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeDecimal(id);
		dout.writeDecimal(requestId);
		dout.writeBoolean(response);
		table.write(dout);
	}

	/**
	 * Reads into a fresh MapValue rather than the existing one, so old entries never mix with the
	 * ones read.
	 */
	public Pack read(DataInputX din) {
		super.read(din);
		this.id = (int) din.readDecimal();
		this.requestId = din.readDecimal();
		this.response = din.readBoolean();
		this.table = (MapValue) new MapValue().read(din);
		return this;
	}

	public String toString() {
		return "ParamPack id=" + id + " requestId=" + requestId + (response ? " response " : " ") + table;
	}

	/**
	 * Writes one header line, then one tab-indented key=value line for each entry.
	 */
	public String toFormatString() {
		StringBuilder sb = new StringBuilder(super.toFormatString());
		sb.append("\tid=").append(id).append(" requestId=").append(requestId).append(" response=").append(response)
				.append("\n");
		for (StringEnumer en = table.keys(); en.hasMoreElements();) {
			String k = en.nextString();
			sb.append("\t").append(k).append("=").append(table.get(k)).append("\n");
		}
		return sb.toString();
	}
}

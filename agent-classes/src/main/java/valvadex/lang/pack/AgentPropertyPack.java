/*
 * Carries two ordered string-to-string maps as a pack: table holds the properties reached through
 * the map-like accessors, and ctr is a second map reached only through putCtr and getCtr. write
 * emits the inherited header, a version byte of 0, then ctr and table, each as a count followed by
 * key/value text pairs; read consumes the same sequence in the same order and replaces both maps.
 * The typed getters parse table values through CastUtil. Equality and hashing are by identity, so
 * two packs with equal contents are never equal.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.WsKey;
import valvadex.lang.value.MapValue;
import valvadex.util.AnsiPrint;
import valvadex.util.CastUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;

public class AgentPropertyPack extends AbstractPack {
	protected StringKeyLinkedMap<String> ctr = new StringKeyLinkedMap<String>();
	protected StringKeyLinkedMap<String> table = new StringKeyLinkedMap<String>();

	public int size() {
		return table.size();
	}

	public boolean isEmpty() {
		return table.isEmpty();
	}

	public boolean containsKey(String key) {
		return table.containsKey(key);
	}

	public StringEnumer keys() {
		return table.keys();
	}

	public String[] keyArray() {
		return table.keyArray();
	}

	public String get(String key) {
		return table.get(key);
	}
	/**
	 * Copies every table entry into a fresh MapValue; ctr entries are not included.
	 */
	public MapValue getPropertyAsMapValue(){
		MapValue m = new MapValue();
	    StringEnumer en = table.keys();
	    while (en.hasMoreElements()) {
	    	String key = en.nextString();
	    	String val =  table.get(key);
	    	m.put(key, val);
	    }
	    return m;
	}

	/**
	 * Reads the string from table and converts it with CastUtil, as getLong and getFloat also do.
	 */
	public int getInt(String key) {
		String v = this.get(key);
		return CastUtil.cint(v);
	}

	public long getLong(String key) {
		String v = this.get(key);
		return CastUtil.clong(v);
	}

	public float getFloat(String key) {
		String v = this.get(key);
		return CastUtil.cfloat(v);
	}

	public String put(String key, String value) {
		return table.put(key, value);
	}

	/**
	 * Stores each MapValue entry as its string form from CastUtil.cString; a null map is ignored.
	 */
	public void putAll(MapValue map) {
		if (map == null)
			return;
		for (StringEnumer en = map.keys(); en.hasMoreElements();) {
			String key = en.nextString();
			table.put(key, CastUtil.cString(map.get(key)));
		}
	}

	public void putAll(StringKeyLinkedMap<String> map) {
		if (map == null) {
			return;
		}
		table.putAll(map);
	}

	public String remove(String key) {
		return table.remove(key);
	}

	public void clear() {
		table.clear();
	}

	public void putCtr(String key, String value) {
		ctr.put(key, value);
	}

	public String getCtr(String key) {
		return ctr.get(key);
	}

	/**
	 * Prints the inherited identifiers in green, then each table entry as key=value; ctr is left
	 * out.
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder();

		buf.append("AgentProperty ");
		buf.append("wskey=");
		buf.append(AnsiPrint.green(WsKey.toString(pcode)));
		buf.append(",oid=").append(AnsiPrint.green(oid));
		buf.append(",okind=").append(AnsiPrint.green(okind));
		buf.append(",onode=").append(AnsiPrint.green(onode));

		StringEnumer en = table.keys();
		for (; en.hasMoreElements();) {
			String key = en.nextString();
			buf.append(" ").append(key).append("=").append(table.get(key));
		}
		return buf.toString();
	}

	public StringBuilder toPropertyString(StringBuilder sb) {
		StringEnumer en = table.keys();
		for (; en.hasMoreElements();) {
			String key = en.nextString();
			String val = table.get(key);
			sb.append(" ").append(key).append("=").append(val);
		}
		return sb;
	}

	public short getPackType() {
		return PackEnum.AGENT_PROPERTY_PACK;
	}

	/**
	 * Field order must match read: header, version byte, ctr, then table.
	 */
	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeByte(0); // version
		writeTable(dout, ctr);
		writeTable(dout, table);
	}

	private void writeTable(DataOutputX dout, StringKeyLinkedMap<String> t) {
		// The count goes first so readTable knows how many key/value pairs follow.
		dout.writeDecimal(t.size());
		for (StringEnumer en = t.keys(); en.hasMoreElements();) {
			String key = en.nextString();
			String val = t.get(key);
			dout.writeText(key);
			dout.writeText(val);
		}
	}

	public Pack read(DataInputX din) {
		super.read(din);
		// The version byte is read and discarded, which keeps the stream aligned with write.
		din.readByte();
		this.ctr = readTable(din);
		this.table = readTable(din);
		return this;
	}

	private StringKeyLinkedMap<String> readTable(DataInputX din) {
		StringKeyLinkedMap<String> o = new StringKeyLinkedMap<String>();
		// The decimal count is narrowed to int; a count of zero yields an empty map.
		int sz = (int) din.readDecimal();
		for (int i = 0; i < sz; i++) {
			String k = din.readText();
			String v = din.readText();
			o.put(k, v);
		}
		return o;
	}

	/**
	 * Identity-based, to stay consistent with equals below.
	 */
	public int hashCode() {
		return System.identityHashCode(this);
	}

	public boolean equals(Object obj) {
		return this == obj;
	}

	/**
	 * Fluent wrapper over putAll(MapValue); a null argument leaves the pack unchanged.
	 */
	public AgentPropertyPack setMapValue(MapValue mapValue) {
		if (mapValue == null) {
			return this;
		}
		this.putAll(mapValue);
		return this;
	}

	/**
	 * Appends each table entry as a tab-indented key=value line after the inherited formatted
	 * text.
	 */
	public String toFormatString() {
		StringBuilder buf = new StringBuilder();
		buf.append(super.toFormatString());

		StringEnumer en = table.keys();
		for (; en.hasMoreElements();) {
			String key = en.nextString();
			buf.append("\t").append(key).append("=").append(table.get(key)).append("\n");
		}
		return buf.toString();
	}

}

/*
 * A string-keyed map of Values kept in a linked table, so keys, write and toString all follow
 * insertion order. The put overloads wrap plain types in the matching Value and return this for
 * chaining. read replaces the table rather than merging into it.
 */
package valvadex.lang.value;

import java.util.Map;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.CastUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;

/**
 * Values by text key in insertion order; written as a decimal count then (text key, value) pairs. The getters
 * convert numbers and text, and give 0, null or false for a missing key.
 */
public class MapValue extends Value {
	private StringKeyLinkedMap<Value> table = new StringKeyLinkedMap<Value>();

	public MapValue put(String key, Value v) {
		table.put(key, v);
		return this;
	}

	public MapValue put(String key, String v) {
		return put(key, new TextValue(v));
	}

	public MapValue put(String key, long v) {
		return put(key, new DecimalValue(v));
	}

	public MapValue put(String key, float v) {
		return put(key, new FloatValue(v));
	}

	public MapValue put(String key, boolean v) {
		return put(key, new BooleanValue(v));
	}

	public void putAll(MapValue m) {
		for (StringEnumer en = m.keys(); en.hasMoreElements();) {
			String k = en.nextString();
			put(k, m.get(k));
		}
	}

	public void putStringMapAll(Map<String, String> m) {
		for (Map.Entry<String, String> e : m.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

	public ListValue newList(String key) {
		ListValue list = new ListValue();
		put(key, list);
		return list;
	}

	/**
	 * Returns the list already stored under key. When the key is missing or holds something other
	 * than a list, it stores a new empty list there and returns that; for example, a key holding
	 * text "x" ends up holding an empty list.
	 */
	public ListValue internList(String key) {
		Value v = get(key);
		return v instanceof ListValue ? (ListValue) v : newList(key);
	}

	public Value get(String key) {
		return table.get(key);
	}

	public boolean containsKey(String key) {
		return table.containsKey(key);
	}

	public int size() {
		return table.size();
	}

	public StringEnumer keys() {
		return table.keys();
	}

	public String getText(String key) {
		Value v = get(key);
		return v == null ? null : v.toString();
	}

	/**
	 * A stored long is returned as it is, and a float is truncated toward zero (2.9f gives 2). Any
	 * other value is parsed from its text with CastUtil.clong.
	 */
	public long getLong(String key) {
		Value v = get(key);
		if (v instanceof DecimalValue) {
			return ((DecimalValue) v).value;
		} else if (v instanceof FloatValue) {
			return (long) ((FloatValue) v).value;
		}
		return v == null ? 0 : CastUtil.clong(v.toString());
	}

	/**
	 * The cast narrows the long, so values above Integer.MAX_VALUE wrap; for example, 4294967297
	 * gives 1.
	 */
	public int getInt(String key) {
		return (int) getLong(key);
	}

	/**
	 * Works the other way round from getLong: floats come back as stored, decimals are widened to
	 * float and can lose precision above 2^24, and any other value is parsed from its text.
	 */
	public float getFloat(String key) {
		Value v = get(key);
		if (v instanceof FloatValue) {
			return ((FloatValue) v).value;
		} else if (v instanceof DecimalValue) {
			return ((DecimalValue) v).value;
		}
		return v == null ? 0 : CastUtil.cfloat(v.toString());
	}

	/**
	 * A decimal counts as true when it is nonzero. Any other value is true only if its text is
	 * "true" in any letter case, so the text "1" gives false.
	 */
	public boolean getBoolean(String key) {
		Value v = get(key);
		if (v instanceof BooleanValue) {
			return ((BooleanValue) v).value;
		} else if (v instanceof DecimalValue) {
			return ((DecimalValue) v).value != 0;
		}
		return v != null && "true".equalsIgnoreCase(v.toString());
	}

	public byte getValueType() {
		return ValueEnum.MAP;
	}

	public void write(DataOutputX dout) {
		dout.writeDecimal(table.size());
		for (StringEnumer en = table.keys(); en.hasMoreElements();) {
			String k = en.nextString();
			dout.writeText(k);
			dout.writeValue(table.get(k));
		}
	}

	/**
	 * A new table is made first, so a reused MapValue holds only the decoded entries.
	 */
	public Value read(DataInputX din) {
		table = new StringKeyLinkedMap<Value>();
		int n = (int) din.readDecimal();
		for (int i = 0; i < n; i++) {
			String k = din.readText();
			table.put(k, din.readValue());
		}
		return this;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (StringEnumer en = table.keys(); en.hasMoreElements();) {
			String k = en.nextString();
			// The separator is added only while more keys remain, so two entries print as {a=1,
			// b=2} with no trailing comma.
			sb.append(k).append('=').append(table.get(k)).append(en.hasMoreElements() ? ", " : "");
		}
		return sb.append('}').toString();
	}
}

/*
 * An ordered list of Values, filled through chained add calls; the overloads wrap String, long and
 * float in TextValue, DecimalValue and FloatValue. read throws away the current list and replaces
 * it with the decoded one.
 */
package valvadex.lang.value;

import java.util.ArrayList;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * An ordered list of values; written as a decimal count then each value (DataOutputX.writeValue).
 */
public class ListValue extends Value {
	private ArrayList<Value> list = new ArrayList<Value>();

	public ListValue add(Value v) {
		list.add(v);
		return this;
	}

	public ListValue add(String v) {
		return add(new TextValue(v));
	}

	public ListValue add(long v) {
		return add(new DecimalValue(v));
	}

	public ListValue add(float v) {
		return add(new FloatValue(v));
	}

	/**
	 * A null array adds nothing, and each element becomes its own TextValue.
	 */
	public ListValue add(String[] v) {
		for (int i = 0; v != null && i < v.length; i++) {
			add(v[i]);
		}
		return this;
	}

	public int size() {
		return list.size();
	}

	public Value get(int i) {
		return list.get(i);
	}

	/**
	 * Gives null for a null element; any other element is turned into its text.
	 */
	public String getString(int i) {
		Value v = list.get(i);
		return v == null ? null : v.toString();
	}

	public byte getValueType() {
		return ValueEnum.LIST;
	}

	public void write(DataOutputX dout) {
		dout.writeDecimal(list.size());
		for (int i = 0; i < list.size(); i++) {
			dout.writeValue(list.get(i));
		}
	}

	public Value read(DataInputX din) {
		int n = (int) din.readDecimal();
		// The initial capacity is capped at 1024, so a large count from the stream does not
		// reserve a huge array up front. The list still grows to n when that many values follow.
		list = new ArrayList<Value>(Math.min(n, 1024));
		for (int i = 0; i < n; i++) {
			list.add(din.readValue());
		}
		return this;
	}

	public String toString() {
		return list.toString();
	}
}

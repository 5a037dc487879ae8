/*
 * Wraps a String as a Value of type TEXT, stored with writeText and readText. toString returns the
 * string itself, so ListValue.getString and MapValue.getText return null for a TextValue that
 * holds null.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class TextValue extends Value {
	public String value;

	public TextValue() {
	}

	public TextValue(String value) {
		this.value = value;
	}

	public byte getValueType() {
		return ValueEnum.TEXT;
	}

	public void write(DataOutputX dout) {
		dout.writeText(value);
	}

	public Value read(DataInputX din) {
		this.value = din.readText();
		return this;
	}

	public String toString() {
		return value;
	}
}

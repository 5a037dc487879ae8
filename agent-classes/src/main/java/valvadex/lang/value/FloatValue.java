/*
 * Wraps a float as a Value of type FLOAT, stored with writeFloat and readFloat. MapValue.getLong
 * casts it, which truncates toward zero.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class FloatValue extends Value {
	public float value;

	public FloatValue() {
	}

	public FloatValue(float value) {
		this.value = value;
	}

	public byte getValueType() {
		return ValueEnum.FLOAT;
	}

	public void write(DataOutputX dout) {
		dout.writeFloat(value);
	}

	public Value read(DataInputX din) {
		this.value = din.readFloat();
		return this;
	}

	public String toString() {
		return Float.toString(value);
	}
}

/*
 * Wraps one boolean as a Value of type BOOLEAN, stored with writeBoolean and readBoolean; toString
 * prints true or false.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class BooleanValue extends Value {
	public boolean value;

	public BooleanValue() {
	}

	public BooleanValue(boolean value) {
		this.value = value;
	}

	public byte getValueType() {
		return ValueEnum.BOOLEAN;
	}

	public void write(DataOutputX dout) {
		dout.writeBoolean(value);
	}

	public Value read(DataInputX din) {
		this.value = din.readBoolean();
		return this;
	}

	public String toString() {
		return Boolean.toString(value);
	}
}

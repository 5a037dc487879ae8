/*
 * Wraps a long as a Value of type DECIMAL, stored with writeDecimal and readDecimal; toString
 * prints the plain number.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class DecimalValue extends Value {
	public long value;

	public DecimalValue() {
	}

	public DecimalValue(long value) {
		this.value = value;
	}

	public byte getValueType() {
		return ValueEnum.DECIMAL;
	}

	public void write(DataOutputX dout) {
		dout.writeDecimal(value);
	}

	public Value read(DataInputX din) {
		this.value = din.readDecimal();
		return this;
	}

	public String toString() {
		return Long.toString(value);
	}
}

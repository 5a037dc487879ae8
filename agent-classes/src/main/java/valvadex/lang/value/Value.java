package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A typed value of MapValue, ListValue and the packs; toString() gives the plain value text.
 */
public abstract class Value {
	public abstract byte getValueType();

	/**
	 * Writes only the body, since the type byte is written by DataOutputX.writeValue.
	 */
	public abstract void write(DataOutputX dout);

	public abstract Value read(DataInputX din);
}

/*
 * A message step with a text title and description, a counter and an attribute map created on
 * demand. write and read put the map last, behind a presence flag.
 */
package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/** A message with its title as text, a counter and optional attributes. */
public class MessageStepX extends Step {
	public static final byte TYPE = 20;

	public String title;
	public String desc;
	public int ctr;
	public MapValue attr;

	public byte getStepType() {
		return TYPE;
	}

	/**
	 * The map is created on the first call, so a step that never gets attributes writes only a
	 * false flag and reads back with attr null.
	 */
	public void setAttr(String key, Value value) {
		if (attr == null)
			attr = new MapValue();
		attr.put(key, value);
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeText(title).writeText(desc).writeDecimal(ctr);
		out.writeBoolean(attr != null);
		if (attr != null)
			out.writeValue(attr);
	}

	public Step read(DataInputX in) {
		super.read(in);
		title = in.readText();
		desc = in.readText();
		ctr = (int) in.readDecimal();
		if (in.readBoolean())
			attr = (MapValue) in.readValue();
		return this;
	}
}

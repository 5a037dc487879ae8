package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/**
 * A metric record: category, tags that identify the series and numeric or text fields. originOid
 * names the agent the values came from when another one sends them.
 */
public class TagCountPack extends AbstractPack {
	public String category;
	public int originOid;
	public MapValue tags = new MapValue();
	public MapValue fields = new MapValue();

	public short getPackType() {
		return PackEnum.TAG_COUNT_PACK;
	}

	public void putTag(String key, String value) {
		tags.put(key, value);
	}

	public void putTag(String key, long value) {
		tags.put(key, value);
	}

	public void put(String key, String value) {
		fields.put(key, value);
	}

	public void put(String key, long value) {
		fields.put(key, value);
	}

	public void put(String key, float value) {
		fields.put(key, value);
	}

	/** Stored as a float: there is no double value type. */
	public void put(String key, double value) {
		fields.put(key, (float) value);
	}

	public void put(String key, Value value) {
		fields.put(key, value);
	}

	/** Adds to the numeric field, or puts it when there is none. */
	public void add(String key, long value) {
		Value v = fields.get(key);
		// The sum keeps the field's existing type: a long added to a FloatValue stays a float.
		if (v instanceof DecimalValue) {
			((DecimalValue) v).value += value;
		} else if (v instanceof FloatValue) {
			((FloatValue) v).value += value;
		} else {
			// Covers a missing field and one of another type, such as text, which is replaced
			// outright.
			fields.put(key, value);
		}
	}

	public void add(String key, float value) {
		Value v = fields.get(key);
		if (v instanceof FloatValue) {
			((FloatValue) v).value += value;
		} else if (v instanceof DecimalValue) {
			// A float added to a decimal field turns it into a float; for example, 3 plus 0.5f
			// gives 3.5.
			fields.put(key, ((DecimalValue) v).value + value);
		} else {
			fields.put(key, value);
		}
	}

	public void add(String key, double value) {
		// Narrowed to float, so precision beyond float is lost before adding.
		add(key, (float) value);
	}

	/** The number of fields. */
	public int size() {
		return fields.size();
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeText(category);
		dout.writeDecimal(originOid);
		tags.write(dout);
		fields.write(dout);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.category = din.readText();
		this.originOid = (int) din.readDecimal();
		this.tags = (MapValue) new MapValue().read(din);
		this.fields = (MapValue) new MapValue().read(din);
		return this;
	}

	public String toString() {
		// oid and time are inherited from AbstractPack.
		return "TagCountPack " + category + " oid=" + oid + " time=" + time + " tags=" + tags + " fields=" + fields;
	}
}

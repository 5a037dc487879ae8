package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/**
 * One log entry: category, tags, fields and content; line is the position in the source (the
 * file length for watched files). dropped is set by a plugin to veto the send and is not written.
 */
public class LogSinkPack extends AbstractPack {
	public String category;
	public MapValue tags = new MapValue();
	public MapValue fields = new MapValue();
	public String content;
	public long line;
	/**
	 * Neither write() nor read() carries this field, so a decoded pack always has dropped false.
	 */
	public boolean dropped;

	public short getPackType() {
		return PackEnum.LOGSINK_PACK;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeText(category);
		// tags goes out through MapValue.write and fields through writeValue. read() mirrors each
		// form, so swapping how either is written would misalign the stream.
		tags.write(dout);
		dout.writeValue(fields);
		dout.writeText(content);
		dout.writeDecimal(line);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.category = din.readText();
		this.tags = (MapValue) new MapValue().read(din);
		this.fields = (MapValue) din.readValue();
		this.content = din.readText();
		this.line = din.readDecimal();
		return this;
	}

	public String toString() {
		return "LogSinkPack " + category + " line=" + line + " tags=" + tags + " fields=" + fields + " content="
				+ content;
	}
}

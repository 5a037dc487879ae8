/*
 * Serializes an alert after the common header as title, level byte, status byte, message and the
 * attribute map, and read restores them in that order.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/**
 * An alert: title, level (10 info, 20 warning, 30 critical), status and message, with extra
 * attributes in attr.
 */
public class EventPack extends AbstractPack {
	public String title;
	public byte level;
	public byte status;
	public String message;
	/**
	 * Starts as an empty map so that write can call attr.write without a null check; a null attr
	 * would make write throw.
	 */
	public MapValue attr = new MapValue();

	public short getPackType() {
		return PackEnum.EVENT_PACK;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeText(title);
		dout.writeByte(level);
		dout.writeByte(status);
		dout.writeText(message);
		attr.write(dout);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.title = din.readText();
		this.level = din.readByte();
		this.status = din.readByte();
		this.message = din.readText();
		this.attr = (MapValue) new MapValue().read(din);
		return this;
	}

	public String toString() {
		return "EventPack title=" + title + " level=" + level + " status=" + status + " message=" + message + " attr="
				+ attr;
	}
}

package valvadex.lang.value;

/**
 * Value type codes, the first byte of DataOutputX.writeValue; NULL stands for a null value.
 */
public class ValueEnum {
	/**
	 * These codes are written to the stream, so existing ones must not change. A new type also
	 * needs a case in create.
	 */
	public static final byte NULL = 0;
	public static final byte BOOLEAN = 10;
	public static final byte DECIMAL = 20;
	public static final byte FLOAT = 30;
	public static final byte TEXT = 50;
	public static final byte BLOB = 60;
	public static final byte LIST = 70;
	public static final byte MAP = 80;

	/** An empty value of the type, or null for NULL and unknown codes. */
	public static Value create(byte type) {
		switch (type) {
		case BOOLEAN:
			return new BooleanValue();
		case DECIMAL:
			return new DecimalValue();
		case FLOAT:
			return new FloatValue();
		case TEXT:
			return new TextValue();
		case BLOB:
			return new BlobValue();
		case LIST:
			return new ListValue();
		case MAP:
			return new MapValue();
		}
		// NULL also lands here, so callers must handle a null result.
		return null;
	}
}

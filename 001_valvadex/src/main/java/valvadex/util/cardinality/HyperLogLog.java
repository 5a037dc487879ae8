package valvadex.util.cardinality;

import java.io.IOException;

/**
 * The relocated stream-lib sketch with a fixed size (log2m 12, about 1.6% error). getBytes gives
 * stream-lib's format: int log2m, int byte length, then the register words.
 */
public class HyperLogLog extends valvadex.com.clearspring.analytics.stream.cardinality.HyperLogLog {
	public static final int LOG2M = 12;

	public HyperLogLog() {
		super(LOG2M);
	}

	public byte[] getBytes() {
		try {
			return super.getBytes();
		} catch (IOException e) {
			// written to memory only
			throw new RuntimeException(e);
		}
	}
}

package valvadex.util.cardinality;

import java.io.IOException;

/**
 * The relocated stream-lib sketch with a fixed size (log2m 12, about 1.6% error). getBytes gives
 * stream-lib's format: int log2m, int byte length, then the register words.
 */
public class HyperLogLog extends valvadex.com.clearspring.analytics.stream.cardinality.HyperLogLog {
	public HyperLogLog() {
		// 2^12 = 4096 registers; the usual error bound is 1.04 / sqrt(4096), about 1.6%.
		super(12);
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

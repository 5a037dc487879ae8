package valvadex.util;

import java.util.Random;

/** Random non-zero ids (txid, step id, client id); Random is thread-safe. */
public class KeyGen {
	private static final Random rand = new Random();

	public static long next() {
		long k;
		do {
			// Redraws on 0, so next never returns it.
			k = rand.nextLong();
		} while (k == 0);
		return k;
	}

	public static void setSeed(long seed) {
		rand.setSeed(seed);
	}
}

package valvadex.util;

import valvadex.lang.H1;

/**
 * A ring of one-second buckets covering the last BUCKET_COUNT seconds. A bucket is cleared and
 * reused when its second comes round again.
 */
public abstract class MeteringUtil<T> {
	private static final int BUCKET_COUNT = 301;
	/**
	 * Buckets are made on first use by create.
	 */
	private final Object[] table = new Object[BUCKET_COUNT];
	private int pos;
	private long lastUnit;

	protected abstract T create();

	protected abstract void clear(T o);

	public synchronized T getCurrentBucket() {
		advance();
		return bucket(pos);
	}

	/** Hands the buckets of the last period seconds, the current one first, to the handler. */
	public synchronized void search(int period, H1<T> handler) {
		advance();
		// A period beyond BUCKET_COUNT visits each bucket once.
		period = Math.min(period, BUCKET_COUNT);
		for (int i = 0; i < period; i++) {
			try {
				// Wraps backwards, e.g. pos 2 and i 5 give bucket 299; a handler exception skips
				// only that bucket.
				handler.process(bucket((pos - i + BUCKET_COUNT) % BUCKET_COUNT));
			} catch (Exception e) {
			}
		}
	}

	private void advance() {
		// Whole seconds since the epoch.
		long unit = System.currentTimeMillis() / 1000L;
		// A clock that moved back keeps the current bucket.
		long gap = Math.min(unit - lastUnit, BUCKET_COUNT);
		// Capped at BUCKET_COUNT, so a long gap clears each bucket once; the first call finds
		// lastUnit 0 and clears them all.
		for (long i = 0; i < gap; i++) {
			pos = (pos + 1) % BUCKET_COUNT;
			// The bucket being entered holds data from BUCKET_COUNT seconds ago.
			clear(bucket(pos));
		}
		if (gap > 0)
			lastUnit = unit;
	}

	@SuppressWarnings("unchecked")
	private T bucket(int i) {
		if (table[i] == null)
			table[i] = create();
		return (T) table[i];
	}
}

/*
 * Sums one period's transaction figures: count, total elapsed, DB connection, SQL and HTTP call
 * times, errors, squared elapsed times and Apdex counts. Each add also writes the Apdex class back
 * into the record.
 */
package valvadex.agent.counter.meter.tx;

import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.conf.ConfApdex;
import valvadex.lang.service.TxRecord;

public class BucketService {
	public final AtomicInteger count = new AtomicInteger();

	public int count_satisfied;
	public int count_tolerated;
	public long timeSum;
	public long dbcSum;
	public long sqlSum;
	public long httpcSum;
	public int error;
	public long time_sqr_sum;

	public void add(TxRecord tx, boolean err) {
		count.getAndIncrement();
		this.timeSum += tx.elapsed;
		this.dbcSum += tx.dbcTime;
		this.sqlSum += tx.sqlTime;
		this.httpcSum += tx.httpcTime;

		// Errors are checked first, so a failed transaction never counts as satisfied. For
		// example, with apdex_time_t 500 and apdex_time_4t 2000, 400 gives apdex 2, 1500 gives 1,
		// and 3000 counts in neither and leaves apdex unchanged.
		if (err) {
			this.error++;
		} else if (tx.elapsed <= ConfApdex.apdex_time_t) {
			this.count_satisfied++;
			tx.apdex = 2;
		} else if (tx.elapsed <= ConfApdex.apdex_time_4t) {
			this.count_tolerated++;
			tx.apdex = 1;
		}
		// The cast makes the multiplication long arithmetic. Together with timeSum and count this
		// sum is enough to derive a standard deviation.
		this.time_sqr_sum += (long) tx.elapsed * tx.elapsed;
	}

}

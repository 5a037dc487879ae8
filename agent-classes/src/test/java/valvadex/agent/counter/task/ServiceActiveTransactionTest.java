/*
 * ServiceActiveTransaction sorts the registered contexts into three slices by elapsed time and
 * counts them. A context with addActiveTxCounterEnabled false is left out. A context with running
 * SQL is also counted per dbc in MeterActiveX. Each pass starts from zero, so unregistering every
 * context gives empty results.
 */
package valvadex.agent.counter.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import valvadex.agent.counter.meter.MeterActiveX;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.step.SqlStepX;

public class ServiceActiveTransactionTest {
	/**
	 * This registers a context whose startTime lies elapsed ms in the past.
	 */
	private static TraceContext ctx(long txid, int elapsed) {
		TraceContext c = new TraceContext();
		c.txid = txid;
		c.startTime = System.currentTimeMillis() - elapsed;
		TraceContextManager.register(c);
		return c;
	}

	@Test
	public void slicesRunningTransactionsByElapsedTime() {
		// built first (it loads Configure), so the elapsed times below keep their margins to 3 s and 8 s
		ServiceActiveTransaction task = new ServiceActiveTransaction();
		MeterActiveX.getInstance();
		ctx(1, 0);
		ctx(2, 1000);
		ctx(3, 5000).sql = new SqlStepX();
		// Elapsed 0 and 1 s fall in the first slice, 5 s in the second and 9 s in the third;
		// context 5 is excluded, which leaves a count of 4.
		ctx(4, 9000);
		ctx(5, 9000).addActiveTxCounterEnabled = false;
		TraceContextManager.getContext(3).sql.dbc = 77;
		TraceContextManager.getContext(3).sql.start_time = 1000; // running 4 s

		CounterPack1 p = new CounterPack1();
		task.process(p);
		assertArrayEquals(new short[] { 2, 1, 1 }, p.active_tx_slice);
		assertEquals(4, p.active_tx_count);
		// Only dbc 77 has running SQL, and it lands in the middle slice.
		assertArrayEquals(new short[] { 0, 1, 0 }, MeterActiveX.getInstance().act_sql_slice.get(77));
		assertArrayEquals(new short[] { 2, 1, 1 }, MeterActiveX.getInstance().unknown);

		// the next pass starts from zero
		for (long id = 1; id <= 5; id++)
			TraceContextManager.unregister(id);
		task.process(p);
		assertEquals(0, p.active_tx_count);
		assertEquals(0, MeterActiveX.getInstance().act_sql_slice.size());
	}
}

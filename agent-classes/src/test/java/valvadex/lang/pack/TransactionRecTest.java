/*
 * Feeds three ended transactions of one service through DataProfileAgent.sendProfile, the path by
 * which StatTranx adds up per-service sums. The test then puts that service's record into a
 * StatTransactionPack1, writes it, reads it into a fresh pack and checks every sum. Configure is
 * initialised first. Trace sending is switched off and trace_basetime is set before any
 * transaction is fed, since the profile drop count depends on them.
 */
package valvadex.lang.pack;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.stat.StatTranx;
import valvadex.agent.trace.TraceContext;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.service.TxRecord;

public class TransactionRecTest {
	/** One ended transaction of service -123, fed the way the end of every transaction feeds StatTranx. */
	private static void end(int elapsed, byte errorLevel, byte apdex) {
		ProfilePack p = new ProfilePack();
		p.transaction = new TxRecord();
		p.transaction.service = -123;
		p.transaction.elapsed = elapsed;
		p.transaction.errorLevel = errorLevel;
		p.transaction.apdex = apdex;
		p.transaction.sqlCount = 2;
		p.transaction.sqlTime = elapsed / 2;
		// 3000000000 per transaction goes beyond int range, so the total of 9000000000 checks the
		// long sum.
		p.transaction.malloc = 3000000000L;
		DataProfileAgent.sendProfile(new TraceContext(), p, false);
	}

	@Test
	public void sumsAddUpInStatTranxAndSurviveThePack() {
		Configure.getInstance().waitForInit();
		ConfTrace.trace_send_enabled = false;
		ConfTrace.trace_basetime = 1000;
		// Elapsed times 50000, 100 and 60000 give time_sum 110100, max 60000 and min 100. sqlTime
		// is elapsed / 2, so 25000 + 50 + 30000 = 55050. sqlCount is 2 each, so 3 runs give 6.
		end(50000, (byte) 20, (byte) 0);
		end(100, (byte) 10, (byte) 2);
		end(60000, (byte) 0, (byte) 1);
		List<TransactionRec> list = new ArrayList<TransactionRec>();
		list.add(StatTranx.getInstance().getService(-123));

		StatTransactionPack1 p = new StatTransactionPack1((short) 2306);
		p.dataStartTime = 1000L;
		p.dataEndTime = 61000L;
		p.version = 5;
		p.setRecords(list);
		DataOutputX out = new DataOutputX();
		p.write(out);
		StatTransactionPack1 q = new StatTransactionPack1();
		q.read(new DataInputX(out.toByteArray()));

		assertEquals(61000L, q.dataEndTime);
		assertEquals(5, q.version);
		TransactionRec r = q.records.get(0);
		assertEquals(-123, r.url_hash);
		assertEquals(3, r.count);
		// Of the error levels 20, 10 and 0, exactly one is counted as an error.
		assertEquals(1, r.error);
		assertEquals(110100L, r.time_sum);
		assertEquals(60000, r.time_max);
		assertEquals(100, r.time_min);
		// Squares of each elapsed: 50000² = 2500000000, 100² = 10000 and 60000² = 3600000000,
		// summed as a long.
		assertEquals(2500000000L + 10000L + 3600000000L, r.time_sqr_sum);
		// The apdex bytes 2 and 1 are each counted once, and the 0 of the first run adds to
		// neither.
		assertEquals(1, r.apdex_satisfied);
		assertEquals(1, r.apdex_tolerated);
		assertEquals(6, r.sql_count);
		assertEquals(55050, r.sql_time);
		assertEquals(9000000000L, r.malloc_sum);
		// the first run of the service is profiled; a later one under trace_basetime is dropped
		assertEquals(1, r.drop_profile);
	}
}

package valvadex.lang.pack;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.service.TxRecord;

public class TransactionRecTest {
	/** The same accumulation DataProfileAgent.sendProfile does into StatTranx's records. */
	private static void feed(TransactionRec stat, TxRecord tx) {
		stat.count++;
		if (tx.errorLevel >= 20)
			stat.error++;
		stat.time_sum += tx.elapsed;
		if (tx.elapsed > stat.time_max)
			stat.time_max = tx.elapsed;
		if (tx.apdex == 2)
			stat.apdex_satisfied++;
		else if (tx.apdex == 1)
			stat.apdex_tolerated++;
		if (stat.time_min == 0 || tx.elapsed < stat.time_min)
			stat.time_min = tx.elapsed;
		stat.time_sqr_sum += (long) tx.elapsed * tx.elapsed;
		stat.sql_count += tx.sqlCount;
		stat.sql_time += tx.sqlTime;
		stat.malloc_sum += tx.malloc;
	}

	private static TxRecord tx(int elapsed, byte errorLevel, byte apdex) {
		TxRecord tx = new TxRecord();
		tx.elapsed = elapsed;
		tx.errorLevel = errorLevel;
		tx.apdex = apdex;
		tx.sqlCount = 2;
		tx.sqlTime = elapsed / 2;
		tx.malloc = 3000000000L;
		return tx;
	}

	@Test
	public void sumsSurviveThePack() {
		TransactionRec rec = new TransactionRec();
		rec.setUrlHash(-123);
		feed(rec, tx(50000, (byte) 20, (byte) 0));
		feed(rec, tx(100, (byte) 10, (byte) 2));
		feed(rec, tx(60000, (byte) 0, (byte) 1));
		List<TransactionRec> list = new ArrayList<TransactionRec>();
		list.add(rec);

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
		assertEquals(1, r.error);
		assertEquals(110100L, r.time_sum);
		assertEquals(60000, r.time_max);
		assertEquals(100, r.time_min);
		assertEquals(2500000000L + 10000L + 3600000000L, r.time_sqr_sum);
		assertEquals(1, r.apdex_satisfied);
		assertEquals(1, r.apdex_tolerated);
		assertEquals(6, r.sql_count);
		assertEquals(55050, r.sql_time);
		assertEquals(9000000000L, r.malloc_sum);
	}
}

/*
 * Checks that statistics packs come back unchanged after a write and a read. roundTrip writes a
 * pack, asks PackEnum for an empty pack of the same type and reads the bytes into it, and each
 * test then compares fields. SQL records are written with a v2 flag. With the flag off, the
 * slowest txid and the update count read back as zero. General, remote-IP and list-valued data
 * keep their keys and values.
 */
package valvadex.lang.pack;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.ListValue;
import valvadex.util.IntList;
import valvadex.util.LongList;

public class StatPackTest {
	/**
	 * The reader is chosen only by getPackType(), so a pack can be read back here only if PackEnum
	 * knows its type code.
	 */
	private static Pack roundTrip(AbstractPack p) throws Exception {
		DataOutputX out = new DataOutputX();
		p.write(out);
		Pack q = PackEnum.create(p.getPackType());
		return q.read(new DataInputX(out.toByteArray()));
	}

	private static SqlRec sqlRec() {
		SqlRec r = new SqlRec();
		r.setDbcSql(1, 2, 3);
		r.count_total = 4;
		// 3000000000 is above Integer.MAX_VALUE, so reading it back unchanged shows the square sum
		// is carried as a long.
		r.time_sqr_sum = 3000000000L;
		r.txid_slowest = -9L;
		r.update_count = 6;
		return r;
	}

	@Test
	public void sqlRecordsKeepTheirV2FieldsOnlyInV2() throws Exception {
		for (boolean v2 : new boolean[] { true, false }) {
			List<SqlRec> list = new ArrayList<SqlRec>();
			list.add(sqlRec());
			StatSqlPack p = new StatSqlPack((short) 2561);
			p.dataStartTime = 60000L;
			p.setRecords(list, v2);
			StatSqlPack q = (StatSqlPack) roundTrip(p);
			// The type given to the constructor has to survive the trip, because roundTrip used it
			// to pick the reader.
			assertEquals(2561, q.getPackType());
			assertEquals(60000L, q.dataStartTime);
			SqlRec r = q.records.get(0);
			assertEquals(3, r.sql);
			assertEquals(3000000000L, r.time_sqr_sum);
			// When v2 is false these fields read back as 0, their default, so the non-v2 layout
			// leaves them out.
			assertEquals(v2 ? -9L : 0L, r.txid_slowest);
			assertEquals(v2 ? 6 : 0, r.update_count);
		}
	}

	@Test
	public void generalAndMapPacksRoundTrip() throws Exception {
		StatGeneralPack g = new StatGeneralPack((short) 2321);
		IntList url = new IntList();
		url.add(7);
		url.add(-8);
		LongList time = new LongList(2);
		time.add(1L << 33);
		time.add(0);
		// IntList and LongList go in as data entries and are read back as ListValue, checked
		// through their string forms.
		g.put("url", url);
		g.put("time", time);
		g.id = "dom";
		StatGeneralPack g2 = (StatGeneralPack) roundTrip(g);
		assertEquals("dom", g2.id);
		ListValue u = (ListValue) g2.data.get("url");
		assertEquals(2, u.size());
		assertEquals("-8", u.getString(1));
		// 1L << 33 is 8589934592, which does not fit in an int, so it would show if the long list
		// were narrowed.
		assertEquals(String.valueOf(1L << 33), ((ListValue) g2.data.get("time")).getString(0));

		StatRemoteIpPack ip = new StatRemoteIpPack();
		ip.iptable.put(0x7f000001, 3);
		// A negative int key (-1) is kept next to 0x7f000001, giving two entries.
		ip.iptable.put(-1, 1);
		StatRemoteIpPack ip2 = (StatRemoteIpPack) roundTrip(ip);
		assertEquals(2, ip2.iptable.size());
		assertEquals(3, ip2.iptable.get(0x7f000001));
		assertEquals(1, ip2.iptable.get(-1));
	}
}

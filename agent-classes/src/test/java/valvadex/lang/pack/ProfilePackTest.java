/*
 * Writes a ProfilePack that holds one step of each step class, reads it back, and checks the
 * transaction record and each step's type, index, start time, elapsed time and own fields.
 * HttpcStepX.VERSION is a static that changes how the HTTP call step is written. One test sets it
 * to 1, and the After method puts it back to 2 so the setting cannot leak into the other test.
 */
package valvadex.lang.pack;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.*;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.MapValue;

public class ProfilePackTest {
	@After
	public void resetVersion() {
		HttpcStepX.VERSION = 2;
	}

	/**
	 * Fills a transaction with edge values, such as a negative txid and a malloc beyond the int
	 * range. It round-trips the pack through write and read, asserts those fields, and returns the
	 * steps that Step.toObjects rebuilds from the decoded pack.
	 */
	private static Step[] roundTrip(Step[] steps) {
		ProfilePack p = new ProfilePack();
		p.time = 1234L;
		p.transaction = new TxRecord();
		p.transaction.txid = -77L;
		p.transaction.elapsed = 1500;
		p.transaction.malloc = 5000000000L;
		p.transaction.errorLevel = 20;
		p.transaction.fields = new MapValue().put("TxType", "Virtual");
		p.setProfile(steps);

		DataOutputX out = new DataOutputX();
		p.write(out);
		ProfilePack q = (ProfilePack) new ProfilePack().read(new DataInputX(out.toByteArray()));
		assertEquals(1234L, q.time);
		assertEquals(-77L, q.transaction.txid);
		assertEquals(1500, q.transaction.elapsed);
		assertEquals(5000000000L, q.transaction.malloc);
		assertEquals(20, q.transaction.errorLevel);
		assertEquals("Virtual", q.transaction.fields.getText("TxType"));
		return Step.toObjects(q.steps);
	}

	@Test
	public void everyStepTypeRoundTrips() {
		ResultSetStep rs = new ResultSetStep();
		rs.fetch = 30;
		rs.elapsed = 4;
		DBCStep dbc = new DBCStep();
		dbc.hash = 11;
		dbc.elapsed = 5;
		MessageStep msg = new MessageStep();
		msg.hash = 12;
		msg.desc = "d";
		msg.value = 7;
		SecureMsgStep sec = new SecureMsgStep();
		sec.value = new byte[] { 1, 2, 3 };
		sec.crc = 9;
		ActiveStackStep act = new ActiveStackStep(99L);
		act.hasCallstack = true;
		MethodStepX m = new MethodStepX();
		m.hash = 13;
		m.elapsed = 6;
		m.stack = new int[] { -1, 2 };
		m.exception = "E";
		SqlStepX sql = new SqlStepX();
		sql.xtype = 48;
		sql.hash = 14;
		sql.elapsed = 7;
		// An error value near Long.MIN_VALUE checks that all 64 bits survive.
		sql.error = Long.MIN_VALUE + 5;
		sql.p1 = new byte[] { 4 };
		sql.p2 = new byte[] { 5, 6 };
		sql.pcrc = 3;
		HttpcStepX hc = new HttpcStepX();
		hc.url = 15;
		hc.elapsed = 8;
		hc.status = 503;
		// A stepId of 1L<<40 lies past the int range, so a narrower field would lose it.
		hc.stepId = 1L << 40;
		hc.driver = "JdkHttpClient";
		MessageStepX mx = new MessageStepX();
		mx.title = "(SubTx)";
		mx.setAttr("ctxid", new DecimalValue(42));

		Step[] in = { rs, dbc, msg, sec, act, m, sql, hc, mx };
		for (int i = 0; i < in.length; i++) {
			// Index and start time differ for every step, so any swap or shift in the decoded
			// order fails the loop below.
			in[i].index = i;
			in[i].start_time = 100 + i;
		}
		Step[] o = roundTrip(in);

		assertEquals(in.length, o.length);
		for (int i = 0; i < in.length; i++) {
			assertEquals(in[i].getClass(), o[i].getClass());
			assertEquals(in[i].getStepType(), o[i].getStepType());
			assertEquals(i, o[i].index);
			assertEquals(100 + i, o[i].start_time);
			assertEquals(in[i].getElapsed(), o[i].getElapsed());
		}
		// The type numbers are pinned here, so renumbering a step class makes this test fail.
		assertEquals(3, rs.getStepType());
		assertEquals(8, dbc.getStepType());
		assertEquals(17, m.getStepType());
		assertEquals(18, sql.getStepType());
		assertEquals(19, hc.getStepType());
		assertEquals(30, ((ResultSetStep) o[0]).fetch);
		assertEquals("d", ((MessageStep) o[2]).desc);
		assertEquals(7, ((MessageStep) o[2]).value);
		assertArrayEquals(new byte[] { 1, 2, 3 }, ((SecureMsgStep) o[3]).value);
		assertEquals(99L, ((ActiveStackStep) o[4]).activeStackId);
		assertTrue(((ActiveStackStep) o[4]).hasCallstack);
		assertArrayEquals(new int[] { -1, 2 }, ((MethodStepX) o[5]).stack);
		SqlStepX sql2 = (SqlStepX) o[6];
		assertEquals(48, sql2.xtype);
		assertEquals(Long.MIN_VALUE + 5, sql2.error);
		assertArrayEquals(new byte[] { 5, 6 }, sql2.p2);
		assertEquals(3, sql2.pcrc);
		HttpcStepX hc2 = (HttpcStepX) o[7];
		assertEquals(503, hc2.status);
		assertEquals(1L << 40, hc2.stepId);
		assertEquals("JdkHttpClient", hc2.driver);
		assertEquals(42L, ((MessageStepX) o[8]).attr.getLong("ctxid"));
	}

	@Test
	public void httpcVersionOneLayoutDropsTheTextFields() {
		HttpcStepX hc = new HttpcStepX();
		hc.status = 200;
		hc.driver = "Netty";
		MessageStep after = new MessageStep();
		after.hash = 5;
		// Set just before roundTrip, which writes with it. The After method restores 2.
		HttpcStepX.VERSION = 1;
		Step[] o = roundTrip(new Step[] { hc, after });
		assertEquals(200, ((HttpcStepX) o[0]).status);
		// Under version 1 the driver text is not written, so it reads back as null. The
		// MessageStep after it still decodes with its hash, which shows the reader ends the HTTP
		// step at the right byte.
		assertNull(((HttpcStepX) o[0]).driver);
		assertEquals(5, ((MessageStep) o[1]).hash);
	}
}

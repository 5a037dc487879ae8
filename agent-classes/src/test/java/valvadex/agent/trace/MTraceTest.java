/*
 * Pins the multi-trace sampling rules through static ConfMTrace fields that all tests share: rated
 * mtid assignment in TraceHttpc, the TPS-driven automatic rate in MTraceHelper, and the caller
 * header strings built by TraceContext. The tests change these statics without restoring them, so
 * each test sets the values it relies on first.
 */
package valvadex.agent.trace;

import static org.junit.Assert.*;

import org.junit.Test;

import valvadex.agent.conf.ConfMTrace;

public class MTraceTest {
	/**
	 * Counts how many of n fresh contexts end up with a nonzero mtid. This count is how the tests
	 * measure the rate.
	 */
	private static int rated(int n) {
		int r = 0;
		for (int i = 0; i < n; i++) {
			TraceContext ctx = new TraceContext();
			TraceHttpc.setRatedMtraceKey(ctx);
			if (ctx.mtid != 0)
				r++;
		}
		return r;
	}

	@Test
	public void rateSharePerInterval() {
		ConfMTrace.mtrace_rate = 10;
		TraceHttpc.resetMtraceRate();
		// With rate 10, the test expects 10 of 100, then 1 of the next 10 without a reset, so the
		// count carries on across calls.
		assertEquals(10, rated(100));
		assertEquals(1, rated(10));
		TraceHttpc.resetMtraceRate();
		// Right after a reset, the very first context is expected to be picked.
		assertEquals(1, rated(1));
		ConfMTrace.mtrace_rate = 0;
		assertEquals(0, rated(50));

		// decided once: a context that already has an mtid or was checked keeps it
		ConfMTrace.mtrace_rate = 100;
		TraceContext ctx = new TraceContext();
		ctx.mtid = 7;
		TraceHttpc.setRatedMtraceKey(ctx);
		assertEquals(7, ctx.mtid);
		ctx = new TraceContext();
		ctx.mtid_build_checked = true;
		TraceHttpc.setRatedMtraceKey(ctx);
		assertEquals(0, ctx.mtid);
	}

	@Test
	public void autoRateFollowsTpsUnlessConfigured() {
		ConfMTrace.mtrace_auto_enabled = true;
		ConfMTrace.mtrace_rate_configured = false;
		// Expected mapping from TPS to rate: 5 gives 100, 100 gives 10, and 50000 gives 1.
		MTraceHelper.updateMtraceAutoRate(5);
		assertEquals(100, ConfMTrace.mtrace_rate);
		MTraceHelper.updateMtraceAutoRate(100);
		assertEquals(10, ConfMTrace.mtrace_rate);
		MTraceHelper.updateMtraceAutoRate(50000);
		assertEquals(1, ConfMTrace.mtrace_rate);
		ConfMTrace.mtrace_rate_configured = true;
		// Once the rate is marked as configured, the auto update is expected to leave the last
		// value of 1 untouched.
		MTraceHelper.updateMtraceAutoRate(5);
		assertEquals(1, ConfMTrace.mtrace_rate);
	}

	@Test
	public void callerHeaders() {
		TraceContext ctx = new TraceContext();
		ctx.service_name = "/order/list";
		ConfMTrace.mtrace_spec = "v2";
		ConfMTrace.mtrace_send_url_length = 6;
		// With a 6-character limit, "/order/list" is cut to "/order" and placed after the spec.
		assertEquals("v2,/order", ctx.transferSPEC_URL1());
		assertNull(ctx.trasferMTID_TRACEPARENT(5));
		ctx.mtid = -1;
		ctx.mdepth = 2;
		ctx.txid = 9;
		assertEquals("-1,2,9,5", ctx.transferMTID_CALLERTX(5));
		// An mtid of -1 fills the low 64 bits of the trace id with f digits. The argument 5
		// appears as the parent id in 16 hex digits.
		assertEquals("00-0000000000000000ffffffffffffffff-0000000000000005-01", ctx.trasferMTID_TRACEPARENT(5));
	}
}

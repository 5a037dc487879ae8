/*
 * Drives the v1 tracing calls (Trace, HttpCall, Branch) against one LocalCollector started for the
 * whole class, reading each finished transaction's profile back by txid. The first test carries
 * caller headers into a second transaction the way a remote service would receive them. Later
 * tests cover malformed header values, branches run on other threads or inline, recorded errors,
 * and HTTP calls started from a thread other than the transaction's.
 */
package valvadex.v1;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.net.LocalCollector;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

public class HttpCallTest {
	static LocalCollector collector;

	@BeforeClass
	public static void start() throws Exception {
		collector = new LocalCollector();
		// Both properties are set before startAgent, so they are in place when the agent starts.
		System.setProperty("valvadex.oname", "HttpCallTest");
		System.setProperty("trace_zip_enabled", "false");
		collector.startAgent();
	}

	@Test
	public void callerHeadersRoundTripToCallee() {
		// These statics stay set for later tests in the same JVM; updatePOID comes after them, and
		// the callee checks below expect exactly 77 and 1234.
		Configure.PCODE = 77;
		Configure.OID = 1234;
		TraceContext.updatePOID();
		ConfMTrace.mtrace_spec = "spec1";

		TraceCtx caller = Trace.start("/caller");
		assertTrue(caller.startMtidByRate(100) != 0);
		// The headers are taken from the caller here and handed to the callee later through the
		// two-argument mtrace, as a remote service would receive them.
		Map<String, String> headers = HttpCall.mtrace(caller);
		HttpCallCtx call = HttpCall.start(caller, "test", "api", 8080, "/orders", null);
		assertNotNull(call);
		// A 503 with no exception still sets the step's error, as the assertion below shows.
		HttpCall.end(call, 503, null, null);
		Trace.end(caller, null);
		// Ending the transaction unbinds its context from this thread.
		assertNull(TraceContextManager.getLocalContext());

		ProfilePack p = collector.readProfile(caller.ctx.txid);
		assertEquals(1, p.transaction.httpcCount);
		HttpcStepX step = (HttpcStepX) Step.toObjects(p.steps)[0];
		// The caller's stepId is the id recorded in the step and, further down, the one the callee
		// reports as mcallerStepId.
		assertEquals(caller.stepId, step.stepId);
		assertEquals(HashUtil.hash("/orders"), step.url);
		assertEquals(503, step.status);
		assertTrue(step.error != 0);

		TraceCtx callee = Trace.start("/callee");
		HttpCall.mtrace(callee, headers);
		TraceContext c = callee.ctx;
		assertEquals(77, c.mcaller_pcode);
		assertEquals(1234, c.mcaller_oid);
		assertEquals("spec1", c.mcaller_spec);
		assertEquals(HashUtil.hash("/caller"), c.mcaller_url_hash);
		assertEquals(caller.ctx.mtid, c.mtid);
		// The callee sits one level deeper than the caller; the next test shows depth 2 becoming
		// 3.
		assertEquals(1, c.mdepth);
		Trace.end(callee, null);
		p = collector.readProfile(c.txid);
		assertEquals(caller.ctx.mtid, p.transaction.mtid);
		assertEquals(caller.ctx.txid, p.transaction.mcaller);
		assertEquals(step.stepId, p.transaction.mcallerStepId);
	}

	@Test
	public void malformedHeadersChangeNothing() {
		TraceContext c = new TraceContext();
		// Each value has too few fields, a non-numeric field or no comma, and each is ignored as a
		// whole, leaving every field at its default.
		c.setCallerPOID("1,2");
		c.setCallerPOID("1,x,3");
		c.setTransferMTID_CALLERTX("5,1,2");
		c.setTransferMTID_CALLERTX("5,1,2,y");
		c.setTransferSPEC_URL1("no-comma");
		assertEquals(0, c.mcaller_pcode + c.mcaller_okind + c.mcaller_oid);
		assertEquals(0, c.mtid + c.mdepth + c.mcaller_txid + c.mcaller_stepId);
		assertFalse(c.mtid_build_checked);
		assertNull(c.mcaller_spec);

		TraceContext a = new TraceContext();
		a.mtid = -42;
		a.mdepth = 2;
		a.txid = 9;
		// The service name contains the comma separator, yet the callee still gets the hash of the
		// whole name.
		a.service_name = "/a,b";
		// A negative mtid and step id survive the round trip, and mdepth rises by one, from 2 to
		// 3.
		c.setTransferMTID_CALLERTX(a.transferMTID_CALLERTX(-7));
		c.setTransferSPEC_URL1(a.transferSPEC_URL1());
		assertEquals(-42, c.mtid);
		assertEquals(3, c.mdepth);
		assertEquals(-7, c.mcaller_stepId);
		assertEquals(HashUtil.hash("/a,b"), c.mcaller_url_hash);
	}

	@Test
	public void branchOnAnotherThreadIsAChildOfTheParent() throws Exception {
		final TraceCtx parent = Trace.start("/parent");
		final long[] child = new long[1];
		// Branch.run wraps the task so that, on the new thread, it runs under a transaction of its
		// own.
		Thread t = new Thread(Branch.run(parent, new Runnable() {
			public void run() {
				child[0] = Trace.txid();
			}
		}));
		t.start();
		t.join();
		assertTrue(child[0] != 0 && child[0] != parent.ctx.txid);
		// The parent stays bound on the test thread, and the child's profile, already readable
		// before the parent ends, names the parent as its caller.
		assertSame(parent.ctx, TraceContextManager.getLocalContext());
		assertEquals(parent.ctx.txid, collector.readProfile(child[0]).transaction.mcaller);
		Trace.end(parent, null);
		Step s = Step.toObjects(collector.readProfile(parent.ctx.txid).steps)[0];
		// The parent's first step marks the branch with the title (SubTx) followed by the parent's
		// path.
		assertEquals("(SubTx)/parent", ((MessageStepX) s).title);
	}

	@Test
	public void errorReachesTheProfile() {
		TraceCtx c = Trace.start("/err");
		c.error(new IllegalStateException("bad"));
		Trace.end(c, null);
		assertTrue(collector.readProfile(c.ctx.txid).transaction.error != 0);
	}

	@Test
	public void inlineBranchLeavesTheParentBound() {
		TraceCtx p = Trace.start("/inline");
		Branch.run(p, new Runnable() {
			public void run() {
			}
		}).run();
		// Running a branch inline, or a start and end pair, hands the thread back to the parent's
		// transaction.
		assertEquals(p.ctx.txid, Trace.txid());
		Branch.end(Branch.start(p));
		assertEquals(p.ctx.txid, Trace.txid());
		Trace.end(p, null);
	}

	@Test
	public void callStartsFromAnotherThread() throws Exception {
		final TraceCtx p = Trace.start("/async");
		final HttpCallCtx[] h = new HttpCallCtx[1];
		Thread t = new Thread() {
			public void run() {
				h[0] = HttpCall.start(p, "test", "api", 80, "/a", null);
			}
		};
		t.start();
		t.join();
		Trace.end(p, null);
		// A call started on another thread is still bound to the parent's context.
		assertSame(p.ctx, h[0].httpc.context);
	}
}

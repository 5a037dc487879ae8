package valvadex.agent.api.trace;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.net.LocalCollector;
import valvadex.agent.stat.StatTranx;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceMain;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

public class TxTraceTest {
	static LocalCollector collector;

	@BeforeClass
	public static void start() throws Exception {
		collector = new LocalCollector();
		System.setProperty("valvadex.oname", "TxTraceTest");
		System.setProperty("trace_zip_enabled", "false");
		collector.startAgent();
	}

	@Test
	public void backgroundTxWithMethodStepIsSentAndCounted() {
		TraceContext ctx = (TraceContext) TraceMain.startServiceBackground("bg-job", "Job", "run", "()V", null, null);
		assertNotNull(ctx);
		Object m = TraceMain.startMethod(HashUtil.hash("Job.step"), "Job.step");
		TraceMain.endMethod(m, null);
		TraceMain.endServiceBackground(ctx, null, null);
		assertNull(TraceContextManager.getLocalContext());

		assertEquals(1, StatTranx.getInstance().getService(HashUtil.hash("bg-job")).count);
		ProfilePack p = collector.readProfile(ctx.txid);
		assertEquals(HashUtil.hash("bg-job"), p.transaction.service);
		assertEquals(1, p.transaction.methodCount);
		Step[] steps = Step.toObjects(p.steps);
		assertEquals(1, steps.length);
		assertEquals(HashUtil.hash("Job.step"), ((MethodStepX) steps[0]).hash);
		assertEquals(1, StatTranx.getInstance().getService(HashUtil.hash("bg-job")).count);
	}

	@Test
	public void nestingRefusedErrorStepOnceAndEndOnce() {
		TraceContext ctx = TxTrace.startTx("fg-service");
		assertNotNull(ctx);
		assertNull(TxTrace.startTx("nested"));
		assertNull(TraceMain.startServiceBackground("nested-bg", "X", "y", "()V", null, null));
		assertSame(ctx, TraceContextManager.getLocalContext());

		IllegalStateException e = new IllegalStateException("boom");
		Object outer = TraceMain.startMethod(1, "outer");
		Object inner = TraceMain.startMethod(2, "inner");
		TraceMain.endMethod(inner, e);
		TraceMain.endMethod(outer, e);
		assertSame(e, ctx.exception);
		int errorSteps = 0;
		for (Step s : ctx.profile.getSteps())
			if (s instanceof MessageStepX && e.getClass().getName().equals(((MessageStepX) s).title))
				errorSteps++;
		assertEquals(1, errorSteps);

		TxTrace.endTx(ctx, null);
		TxTrace.endTx(ctx, null);
		ProfilePack p = collector.readProfile(ctx.txid);
		assertEquals(20, p.transaction.errorLevel);
		assertEquals(2, p.transaction.methodCount);
		assertEquals(1, StatTranx.getInstance().getService(HashUtil.hash("fg-service")).error);
		assertEquals(1, StatTranx.getInstance().getService(HashUtil.hash("fg-service")).count);
	}
}

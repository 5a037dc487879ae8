/*
 * Runs transactions through TraceMain and TxTrace against a LocalCollector that is started once
 * for the class. It reads each sent profile back by txid and checks the service hash, method
 * count, steps and error level. It also checks the per-service StatTranx counters. The HTTP tests
 * drive TxTrace.startHttpTx and endHttpTx with one proxy object that serves as both Request and
 * Response, and check the end plugin, cookie lookup and the request log file. The tests share
 * static state: the collector, the StatTranx counters, the ConfTrace flags and the plugin field.
 * Each test therefore uses its own service name, so that a count of 1 belongs to that test alone.
 */
package valvadex.agent.api.trace;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.net.LocalCollector;
import valvadex.agent.plugin.PluginHttpServiceEnd;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.plugin.WrRequest;
import valvadex.agent.plugin.WrResponse;
import valvadex.agent.plugin.x.HttpServiceEnd;
import valvadex.agent.stat.StatTranx;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceMain;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;
import valvadex.reqlog.ReqLogConf;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;

public class TxTraceTest {
	/**
	 * Set once in start before any test runs; every test reads profiles from it by txid.
	 */
	static LocalCollector collector;

	@BeforeClass
	public static void start() throws Exception {
		collector = new LocalCollector();
		// Both properties are set before startAgent is called, so they are already in place when
		// the agent starts.
		System.setProperty("valvadex.oname", "TxTraceTest");
		System.setProperty("trace_zip_enabled", "false");
		collector.startAgent();
	}

	@Test
	public void backgroundTxWithMethodStepIsSentAndCounted() {
		// Only the first argument is the service name; its hash is what the profile and StatTranx
		// are keyed by.
		TraceContext ctx = (TraceContext) TraceMain.startServiceBackground("bg-job", "Job", "run", "()V", null, null);
		assertNotNull(ctx);
		// The returned object is the handle that endMethod needs to close this method step.
		Object m = TraceMain.startMethod(HashUtil.hash("Job.step"), "Job.step");
		TraceMain.endMethod(m, null);
		TraceMain.endServiceBackground(ctx, null, null);
		// Ending the background transaction also clears the thread's local context.
		assertNull(TraceContextManager.getLocalContext());

		// The count is 1 because "bg-job" is used by no other test; the check at the end shows
		// that reading the profile back does not change it.
		assertEquals(1, StatTranx.getInstance().getService(HashUtil.hash("bg-job")).count);
		ProfilePack p = collector.readProfile(ctx.txid);
		assertEquals(HashUtil.hash("bg-job"), p.transaction.service);
		assertEquals(1, p.transaction.methodCount);
		// p.steps is an encoded form that Step.toObjects turns back into step objects; the one
		// MethodStepX carries the hash of "Job.step".
		Step[] steps = Step.toObjects(p.steps);
		assertEquals(1, steps.length);
		assertEquals(HashUtil.hash("Job.step"), ((MethodStepX) steps[0]).hash);
		assertEquals(1, StatTranx.getInstance().getService(HashUtil.hash("bg-job")).count);
	}

	/** Background error-only drops the plain runs, not the one that ends in error. */
	@Test
	public void backgroundErrorOnlyKeepsTheErrorProfile() {
		// Error-only mode on background services is switched on, and concern-error is switched
		// off, so that only the error-only rule decides whether the profile is kept.
		ConfTrace.trace_service_background_error_only_enabled = true;
		ConfTrace.trace_concern_error_enabled = false;
		try {
			TraceContext ctx = (TraceContext) TraceMain.startServiceBackground("bg-error", "Job", "run", "()V", null, null);
			TraceMain.endMethod(TraceMain.startMethod(HashUtil.hash("Job.step"), "Job.step"), null);
			TraceMain.endServiceBackground(ctx, null, new IllegalStateException("failed"));
			// drop_profile stays 0 and the profile arrives with errorLevel 20, because the run
			// ended with an exception.
			assertEquals(0, StatTranx.getInstance().getService(HashUtil.hash("bg-error")).drop_profile);
			assertEquals(20, collector.readProfile(ctx.txid).transaction.errorLevel);
		} finally {
			// The flags are static and shared with the other tests, so they are set back whether
			// or not the assertions pass.
			ConfTrace.trace_service_background_error_only_enabled = false;
			ConfTrace.trace_concern_error_enabled = true;
		}
	}

	@Test
	public void nestingRefusedErrorStepOnceAndEndOnce() {
		TraceContext ctx = TxTrace.startTx("fg-service");
		assertNotNull(ctx);
		// While a foreground transaction is open on this thread, a second startTx and a background
		// start both return null, and the outer context stays bound.
		assertNull(TxTrace.startTx("nested"));
		assertNull(TraceMain.startServiceBackground("nested-bg", "X", "y", "()V", null, null));
		assertSame(ctx, TraceContextManager.getLocalContext());

		IllegalStateException e = new IllegalStateException("boom");
		Object outer = TraceMain.startMethod(1, "outer");
		Object inner = TraceMain.startMethod(2, "inner");
		// The same exception passes through both endMethod calls, yet exactly one MessageStepX
		// titled with its class name is recorded, and ctx.exception holds it.
		TraceMain.endMethod(inner, e);
		TraceMain.endMethod(outer, e);
		assertSame(e, ctx.exception);
		int errorSteps = 0;
		for (Step s : ctx.profile.getSteps())
			if (s instanceof MessageStepX && e.getClass().getName().equals(((MessageStepX) s).title))
				errorSteps++;
		assertEquals(1, errorSteps);

		// endTx is called twice on purpose: the service count and the error count both stay at 1,
		// so the second end is not counted again.
		TxTrace.endTx(ctx, null);
		TxTrace.endTx(ctx, null);
		ProfilePack p = collector.readProfile(ctx.txid);
		assertEquals(20, p.transaction.errorLevel);
		assertEquals(2, p.transaction.methodCount);
		assertEquals(1, StatTranx.getInstance().getService(HashUtil.hash("fg-service")).error);
		assertEquals(1, StatTranx.getInstance().getService(HashUtil.hash("fg-service")).count);
	}

	/**
	 * "xJSESSIONID" ends in JSESSIONID and "MYVALVADEX" ends in VALVADEX, so a lookup by suffix
	 * would pick the wrong cookie; the real VALVADEX value is 42 written with Hexa32.toString32.
	 */
	static final String COOKIE = "xJSESSIONID=a; JSESSIONID=b; MYVALVADEX=zz; VALVADEX=" + Hexa32.toString32(42);

	/**
	 * A single proxy implements both Request and Response, so the same object can be passed in
	 * both roles.
	 */
	static Object http() {
		return Proxy.newProxyInstance(TxTraceTest.class.getClassLoader(), new Class[] { Request.class, Response.class },
				new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] a) {
						if (m.getName().equals("getHeader"))
							return "X-Req".equals(a[0]) ? "r1" : "Cookie".equals(a[0]) ? COOKIE : null;
						if (m.getName().equals("getRequestURI"))
							return "/http";
						// Any other method answers 200 if it returns int, false if it returns
						// boolean, and null otherwise.
						return m.getReturnType() == int.class ? 200 : m.getReturnType() == boolean.class ? false : null;
					}
				});
	}

	@Test
	public void endPluginGetsTheRequest() throws Exception {
		final String[] seen = new String[1];
		// plugIn is static, so it is set with a null target and put back to null once the request
		// has ended.
		Field f = PluginHttpServiceEnd.class.getDeclaredField("plugIn");
		f.setAccessible(true);
		f.set(null, new HttpServiceEnd() {
			public void process(WrContext ctx, WrRequest req, WrResponse res) {
				// Recording "r1" here shows that the WrRequest handed to the plugin reads headers
				// from the proxy request.
				seen[0] = req.getHeader("X-Req");
			}
		});
		Object rr = http();
		TxTrace.endHttpTx(TxTrace.startHttpTx((Request) rr, (Response) rr), null);
		f.set(null, null);
		assertEquals("r1", seen[0]);
	}

	/** A cookie is found by its whole name, not inside a longer name before it. */
	@Test
	public void cookieIsReadByItsWholeName() {
		Object rr = http();
		// With JSESSIONID, the result is the hash of "b" and not of "a" from xJSESSIONID;
		// parseCookie returns "b" itself.
		assertEquals(HashUtil.hash("b"), TxWebUtil.getWCIDCustom((Request) rr, (Response) rr, "JSESSIONID"));
		assertEquals("b", TxWebUtil.parseCookie(COOKIE, "JSESSIONID"));
		// 42 comes from the VALVADEX cookie; the "zz" value of MYVALVADEX is not read.
		assertEquals(42, TxWebUtil.getWCID((Request) rr, (Response) rr, 0));
	}

	/** Switching the file on opens it, so the first request after is logged too. */
	@Test
	public void reqlogLineShowsTheHeader() throws Exception {
		File dir = Files.createTempDirectory("reqlog").toFile();
		Configure conf = Configure.getInstance();
		conf.property.setProperty("reqlog_file_enabled", "true");
		conf.property.setProperty("reqlog_base", dir.getPath());
		conf.property.setProperty("reqlog_header", "X-Req");
		// The three properties only take effect when ReqLogConf.apply is called with the
		// configuration.
		ReqLogConf.apply(conf);
		// This waits up to 100 × 20 ms, about 2 s, for the log file to appear; exactly one file
		// must exist before any request is sent.
		for (int i = 0; i < 100 && dir.list().length == 0; i++)
			Thread.sleep(20);
		assertEquals("open before the first request", 1, dir.list().length);
		Object rr = http();
		TxTrace.endHttpTx(TxTrace.startHttpTx((Request) rr, (Response) rr), null);
		String log = "";
		// This polls up to 100 × 50 ms, about 5 s, re-reading the first file until it has content.
		for (int i = 0; i < 100 && log.length() == 0; i++) {
			Thread.sleep(50);
			log = new String(Files.readAllBytes(dir.listFiles()[0].toPath()));
		}
		// "|X-Req=r1" appears because reqlog_header names X-Req, and the proxy returns r1 for it.
		assertTrue(log, log.contains("url=/http") && log.contains("|X-Req=r1"));
	}
}


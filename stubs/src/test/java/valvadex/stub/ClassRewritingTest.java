package valvadex.stub;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import example.Host;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;
import valvadex.v1.Trace;
import valvadex.v1.TraceCtx;

/**
 * This JVM runs with -javaagent and hook_method_patterns naming example.Host (see the surefire argLine): the
 * agent registered its transformer at boot, so Host is rewritten as it loads.
 */
public class ClassRewritingTest {
	@Test
	public void aHookedMethodIsAStepOfTheTransaction() {
		TraceCtx ctx = Trace.start("/rewrite");
		Host.work(1);
		Step[] steps = ctx.ctx.profile.getSteps();
		Trace.end(ctx, null);
		int hash = HashUtil.hash(AsmUtil.makeMethodFullName(Host.class.getName().replace('.', '/'), "work", "(I)I"));
		boolean found = false;
		for (Step s : steps)
			found |= s instanceof MethodStepX && ((MethodStepX) s).hash == hash;
		assertTrue("the profile holds Host.work's step", found);
	}
}

/*
 * Checks that a trace_normalize_urls change made right after a URL tree build is not applied at
 * once by ConfObserver. Once the private last_build time is set to 0 by reflection, the next
 * observer run applies it and "/item/8" normalises to "/item/{id}".
 */
package valvadex.agent.trace.urlnorm;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

/** Service URL normalisation: trace_normalize_urls reaches UrlNormProxy through the builder's config observer. */
public class UrlNormPathTreeBuilderTest {
	@Test
	public void aConfigChangeHeldBackByTheBuildPauseIsAppliedByTheNextObserverRun() throws Exception {
		Configure conf = Configure.getInstance();
		UrlNormPathTreeBuilder.start(Long.MAX_VALUE);
		conf.trace_normalize_urls = "/item/{id}";
		ConfObserver.run();
		assertEquals("held back within 10 s of the last build", "/item/7", UrlNormProxy.normalize("/item/7"));
		Field last = UrlNormPathTreeBuilder.class.getDeclaredField("last_build");
		last.setAccessible(true);
		// Zero puts the last build far enough back that the pause no longer holds back the
		// rebuild.
		last.setLong(null, 0);
		ConfObserver.run();
		assertEquals("/item/{id}", UrlNormProxy.normalize("/item/8"));
	}
}

package valvadex.util;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class DeferedRunTest {
	@Test(timeout = 5000)
	public void returnsCachedValueAndRerunsOncePerInterval() throws Exception {
		final AtomicInteger runs = new AtomicInteger();
		DeferedRun<Float> d = new DeferedRun<Float>(new DeferedRun.Exec<Float>() {
			public Float call() {
				return (float) runs.incrementAndGet();
			}
		}, 60000L, 0f);
		assertEquals(0f, d.call(), 0f);
		while (d.call() == 0f)
			Thread.sleep(10);
		for (int i = 0; i < 5; i++)
			assertEquals(1f, d.call(), 0f);
		Thread.sleep(50);
		assertEquals(1, runs.get());
		d.setInterval(0);
		while (d.call() == 1f)
			Thread.sleep(10);
	}
}

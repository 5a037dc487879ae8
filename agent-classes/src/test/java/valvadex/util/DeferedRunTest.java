/*
 * DeferedRun runs its Exec apart from the caller and returns the last result it has, which is the
 * initial value until the first run ends. It runs again at most once per interval. Here the first
 * run is held on a latch, which proves that call() does not wait for it.
 */
package valvadex.util;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class DeferedRunTest {
	@Test(timeout = 30000)
	public void returnsCachedValueAndRerunsOncePerInterval() throws Exception {
		final AtomicInteger runs = new AtomicInteger();
		final CountDownLatch release = new CountDownLatch(1);
		DeferedRun<Float> d = new DeferedRun<Float>(new DeferedRun.Exec<Float>() {
			public Float call() {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				return (float) runs.incrementAndGet();
			}
		}, 60000L, 0f);
		// the slow call runs aside: the caller gets the initial value at once
		assertEquals(0f, d.call(), 0f);
		release.countDown();
		// Poll until the released run's result of 1 appears. The 30 s timeout stops the loop if it
		// never does.
		while (d.call() == 0f)
			Thread.sleep(10);
		for (int i = 0; i < 5; i++)
			assertEquals(1f, d.call(), 0f);
		Thread.sleep(50);
		// Five calls within the 60 s interval started no further run.
		assertEquals(1, runs.get());
		// With interval 0 the next call may start a rerun, and the loop waits for its result of 2.
		d.setInterval(0);
		while (d.call() == 1f)
			Thread.sleep(10);
	}
}

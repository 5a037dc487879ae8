/*
 * RequestQueue is a bounded FIFO. put returns false and drops the item when full. get blocks until
 * an item arrives, and get(ms) returns null after waiting that long. setCapacity changes the
 * bound. RequestDoubleQueue bounds two queues separately and always drains queue 1 before queue 2.
 */
package valvadex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RequestQueueTest {
	@Test
	public void putRefusesWhenFullAndTimedGetReturnsNull() {
		RequestQueue<String> q = new RequestQueue<String>(2);
		assertTrue(q.put("a"));
		assertTrue(q.put("b"));
		assertFalse(q.put("c"));
		assertEquals(2, q.size());
		// Items come out in put order.
		assertEquals("a", q.get(10));
		assertEquals("b", q.get());
		long t0 = System.nanoTime();
		assertNull(q.get(100));
		// The null comes only after about 100 ms of waiting, with 90 ms allowed for timer
		// coarseness.
		assertTrue(System.nanoTime() - t0 >= 90000000L);
		// Capacity 0 refuses every put.
		q.setCapacity(0);
		assertFalse(q.put("d"));
	}

	@Test(timeout = 5000)
	public void getWaitsForPut() throws Exception {
		final RequestQueue<String> q = new RequestQueue<String>(1);
		new Thread() {
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				q.put("x");
			}
		}.start();
		// get blocks until the other thread puts after 100 ms. The 5 s timeout fails the test if
		// it never wakes.
		assertEquals("x", q.get());
	}

	@Test
	public void doubleQueueServesQueue1FirstAndBoundsEach() {
		// The assertions show the first argument bounds queue 1 at 2 and the second bounds queue 2
		// at 1.
		RequestDoubleQueue<String> q = new RequestDoubleQueue<String>(2, 1);
		assertTrue(q.put2("p1"));
		assertFalse(q.put2("p2"));
		assertTrue(q.put1("a"));
		assertTrue(q.put1("b"));
		assertFalse(q.put1("c"));
		assertEquals(2, q.size1());
		// size() counts both queues, and size1() only queue 1.
		assertEquals(3, q.size());
		assertEquals("a", q.get());
		assertEquals("b", q.get());
		// "p1" was put first, but queue 2 is served only once queue 1 is empty.
		assertEquals("p1", q.get());
		q.setCapacity(0, 0);
		assertFalse(q.put1("d"));
	}
}

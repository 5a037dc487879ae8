/*
 * Checks ThreadUtil's stack-text helpers for their skip count, separator, frame cap and header,
 * then its live-thread list and per-thread detail maps.
 */
package valvadex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

public class ThreadUtilTest {
	@Test
	public void stackTextsSkipAndCap() {
		StackTraceElement[] se = { new StackTraceElement("A", "a", "A.java", 1),
				new StackTraceElement("B", "b", "B.java", 2), new StackTraceElement("C", "c", "C.java", 3) };
		// Skipping 1 drops the first frame, and the rest are joined with the given separator.
		assertEquals("B.b(B.java:2). C.c(C.java:3)", ThreadUtil.getStackTrace(se, 1, ". "));
		Throwable t = new Throwable("boom");
		t.setStackTrace(se);
		StringBuffer sb = new StringBuffer();
		ThreadUtil.getStackTrace(sb, t, 2);
		// Output follows printStackTrace's form, "class: message" followed by tab-"at" lines.
		assertTrue(sb.toString().startsWith("java.lang.Throwable: boom\n\tat A.a(A.java:1)\n\tat B.b(B.java:2)\n"));
		// The cap of 2 keeps only A and B, so C is left out.
		assertTrue(sb.indexOf("C.c") < 0);
	}

	@Test
	public void threadListAndDetailDescribeLiveThreads() {
		long id = Thread.currentThread().getId();
		// The "id" entry of the thread list is a ListValue of ids, compared here as strings.
		ListValue ids = (ListValue) ThreadUtil.getThreadList().get("id");
		boolean found = false;
		for (int i = 0; i < ids.size(); i++)
			found |= ids.getString(i).equals(Long.toString(id));
		assertTrue(found);
		MapValue m = ThreadUtil.getThreadDetail(id);
		assertEquals(Thread.currentThread().getName(), m.getText("name"));
		// The "stack" text must include the running test method.
		assertTrue(m.getText("stack").contains("threadListAndDetailDescribeLiveThreads"));
		// No thread has id Long.MAX_VALUE, so the detail map is empty.
		assertEquals(0, ThreadUtil.getThreadDetail(Long.MAX_VALUE).size());
	}
}

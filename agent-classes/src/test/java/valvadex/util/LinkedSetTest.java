/*
 * LongLinkedSet.put returns NONE only when the value is new, and the set evicts the oldest value
 * past its cap. getFirst returns NONE on an empty set. StringLinkedSet keeps first-insertion
 * order, ignores duplicates, and trims to a lowered cap. An enumeration taken earlier still sees
 * removed elements.
 */
package valvadex.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class LinkedSetTest {
	@Test
	public void longLinkedSetPutAnswersNoneOnlyWhenNew() {
		LongLinkedSet s = new LongLinkedSet().setMax(2);
		assertTrue(s.put(7L) == s.NONE);
		// A repeated value gives back something other than NONE.
		assertTrue(s.put(7L) != s.NONE);
		assertTrue(s.put(8L) == s.NONE);
		assertTrue(s.put(9L) == s.NONE);
		// 7 was evicted, so it counts as new again
		assertEquals(8L, s.getFirst());
		// Re-adding 7 to a full set evicts 8, leaving 9 first.
		assertTrue(s.put(7L) == s.NONE);
		assertEquals(9L, s.getFirst());
		s.clear();
		assertEquals(LongLinkedSet.NONE, s.getFirst());
	}

	@Test
	public void stringLinkedSetOrderAndCap() {
		// The second "b" is ignored and its first position kept.
		StringLinkedSet s = new StringLinkedSet().putAll(new String[] { "a", "b", "c", "b" });
		assertArrayEquals(new String[] { "a", "b", "c" }, s.getArray());
		StringEnumer en = s.elements();
		s.remove("b");
		assertEquals("a", en.nextString());
		// The enumeration was made before the removal, so it still yields "b".
		assertEquals("b", en.nextString());
		s.setMax(1);
		// Lowering the cap to 1 keeps only the newest, "c". Adding "d" then evicts "c".
		assertArrayEquals(new String[] { "c" }, s.getArray());
		s.put("d");
		assertArrayEquals(new String[] { "d" }, s.getArray());
	}
}

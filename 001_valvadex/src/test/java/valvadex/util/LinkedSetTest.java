package valvadex.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class LinkedSetTest {
	@Test
	public void intLinkedSetEvictsOldest() {
		IntLinkedSet s = new IntLinkedSet(4, 1.0f).setMax(3);
		for (int i = 1; i <= 20; i++)
			s.put(i);
		s.put(20);
		assertEquals(3, s.size());
		assertFalse(s.contains(17));
		assertTrue(s.contains(18) && s.contains(19) && s.contains(20));
		IntLinkedSet t = new IntLinkedSet().setMax(2);
		t.put(99);
		t.putAll(s);
		assertFalse(t.contains(99) || t.contains(18));
		assertTrue(t.contains(19) && t.contains(20));
	}

	@Test
	public void longLinkedSetPutAnswersNoneOnlyWhenNew() {
		LongLinkedSet s = new LongLinkedSet().setMax(2);
		assertTrue(s.put(7L) == s.NONE);
		assertTrue(s.put(7L) != s.NONE);
		assertTrue(s.put(8L) == s.NONE);
		assertTrue(s.put(9L) == s.NONE);
		// 7 was evicted, so it counts as new again
		assertEquals(8L, s.getFirst());
		assertTrue(s.put(7L) == s.NONE);
		assertEquals(9L, s.getFirst());
	}

	@Test
	public void longLinkedSetDefaultCapAndEnumerationAcrossRemovals() {
		LongLinkedSet s = new LongLinkedSet();
		for (long i = 0; i < 10001; i++)
			s.put(i);
		assertEquals(10000, s.size());
		assertEquals(1L, s.getFirst());
		LongEnumer en = s.elements();
		assertEquals(1L, en.nextLong());
		assertEquals(1L, s.removeFirst());
		s.clear();
		assertEquals(2L, en.nextLong());
		assertEquals(LongLinkedSet.NONE, s.getFirst());
	}

	@Test
	public void stringLinkedSetOrderAndCap() {
		StringLinkedSet s = new StringLinkedSet().putAll(new String[] { "a", "b", "c", "b" });
		assertArrayEquals(new String[] { "a", "b", "c" }, s.getArray());
		StringEnumer en = s.elements();
		s.remove("b");
		assertEquals("a", en.nextString());
		assertEquals("b", en.nextString());
		s.setMax(1);
		assertArrayEquals(new String[] { "c" }, s.getArray());
		s.put("d");
		assertArrayEquals(new String[] { "d" }, s.getArray());
	}
}

/*
 * Exercises the linked maps, which keep insertion order under a cap. The cap is set with setMax or
 * defaults to LinkedCore.DEFAULT_MAX. When a new key goes past the cap, the oldest entries are
 * evicted, each reported through overflowed. intern stores what create returns unless that is
 * null. putLast moves a key to the tail, and sort reorders entries. Enumerations taken earlier
 * keep walking after entries are removed, and primitive-valued maps read 0 for a missing key.
 */
package valvadex.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import org.junit.Test;

public class LinkedMapTest {

	@Test
	public void putPastCapEvictsOldestThroughOverflowed() {
		final List<String> out = new ArrayList<String>();
		// The anonymous subclass records each eviction. setMax returns the map, so it chains after
		// the constructor.
		StringKeyLinkedMap<Integer> m = new StringKeyLinkedMap<Integer>() {
			protected void overflowed(String key, Integer value) {
				out.add(key + "=" + value);
			}
		}.setMax(2);
		m.put("a", 1);
		m.put("b", 2);
		m.put("a", 10); // existing key: no eviction, position kept
		// "c" is the third key under a cap of 2, so "a", the oldest, goes with its updated value
		// 10.
		m.put("c", 3);
		assertEquals(Arrays.asList("a=10"), out);
		assertArrayEquals(new String[] { "b", "c" }, m.keyArray());
		m.setMax(1);
		// After the cap drops to 1, adding "d" evicts both "b" and "c", oldest first.
		m.put("d", 4); // a lowered cap trims down to it
		assertEquals(Arrays.asList("a=10", "b=2", "c=3"), out);

		StringKeyLinkedMap<Integer> unset = new StringKeyLinkedMap<Integer>();
		// DEFAULT_MAX + 1 puts into a map with no setMax evict exactly the first key, "k0".
		for (int i = 0; i <= LinkedCore.DEFAULT_MAX; i++)
			unset.put("k" + i, i);
		assertEquals(LinkedCore.DEFAULT_MAX, unset.size());
		assertFalse(unset.containsKey("k0"));
	}

	@Test
	public void internStoresCreatedValueAndNothingForNull() {
		IntKeyLinkedMap<String> m = new IntKeyLinkedMap<String>() {
			// intern calls create for a missing key. Returning null once the map is full means
			// nothing is stored.
			protected String create(int key) {
				return isFull() ? null : "v" + key;
			}
		}.setMax(2);
		assertEquals("v1", m.intern(1));
		assertSame(m.intern(1), m.intern(1));
		assertEquals("v2", m.intern(2));
		assertNull(m.intern(3));
		assertEquals(2, m.size());
		assertFalse(m.containsKey(3));
		// A plain LinkedMap's create gives null, so its intern adds nothing.
		assertNull(new LinkedMap<String, String>().intern("x"));
	}

	@Test
	public void putLastRemoveFirstAndSortReorder() {
		IntKeyLinkedMap<String> m = new IntKeyLinkedMap<String>();
		m.put(1, "a");
		m.put(2, "b");
		m.put(3, "c");
		// Replacing an existing key's value keeps its position, while putLast moves key 1 to the
		// tail.
		m.put(1, "a2");
		assertArrayEquals(new int[] { 1, 2, 3 }, m.keyArray());
		m.putLast(1, "a3");
		assertArrayEquals(new int[] { 2, 3, 1 }, m.keyArray());
		assertEquals("b", m.getFirstValue());
		assertEquals("b", m.removeFirst());
		assertEquals("c", m.removeFirst());

		StringIntLinkedMap s = new StringIntLinkedMap();
		s.add("x", 1);
		s.add("y", 5);
		s.add("z", 3);
		s.add("x", 1);
		s.sort(new Comparator<StringIntLinkedMap.StringIntLinkedEntry>() {
			public int compare(StringIntLinkedMap.StringIntLinkedEntry a, StringIntLinkedMap.StringIntLinkedEntry b) {
				return b.getValue() - a.getValue();
			}
		});
		assertArrayEquals(new String[] { "y", "z", "x" }, s.keyArray());
		// After reordering, keys come out in the order "y", "z", "x", and a new key still appends
		// after them.
		s.add("w", 9); // new keys still go to the tail after a sort
		assertArrayEquals(new String[] { "y", "z", "x", "w" }, s.keyArray());
	}

	@Test
	public void enumerationSurvivesRemoval() {
		LongLongLinkedMap m = new LongLongLinkedMap(11, 1).setMax(10);
		for (long i = 1; i <= 5; i++)
			m.put(i, i * 10);
		// Key 1 moves to the tail, so keys come out 2, 3, 4, 5, 1, and the sum built digit by
		// digit reads 23451.
		m.putLast(1, 11);
		long sum = 0;
		Enumeration<LongLongLinkedMap.LongLongLinkedEntry> en = m.entries();
		while (en.hasMoreElements()) {
			LongLongLinkedMap.LongLongLinkedEntry e = en.nextElement();
			sum = sum * 10 + e.getKey();
			// Removing the current entry during the walk does not stop the enumeration.
			m.remove(e.getKey());
		}
		assertEquals(23451, sum);
		assertEquals(0, m.size());

		StringKeyLinkedMap<String> s = new StringKeyLinkedMap<String>();
		s.put("a", "1");
		s.put("b", "2");
		StringEnumer keys = s.keys();
		// The key enumeration was taken before clear, and it still gives "a" and "b".
		s.clear();
		assertEquals("a", keys.nextString());
		assertEquals("b", keys.nextString());
		assertFalse(keys.hasMoreElements());
	}

	@Test
	public void primitiveMissingKeyReadsZero() {
		IntIntLinkedMap ii = new IntIntLinkedMap().setMax(1);
		assertEquals(0, ii.get(7));
		ii.addNoOver(1, 2);
		// addNoOver adds to an existing key's value, so 2 + 3 = 5.
		ii.addNoOver(1, 3);
		ii.addNoOver(2, 1); // full: a new key is dropped, nothing evicted
		assertEquals(5, ii.get(1));
		assertEquals(0, ii.get(2));
		assertEquals(0L, new IntLongLinkedMap().get(1));
		assertEquals(0, new StringIntLinkedMap().get("x"));
		assertEquals(0, new StringIntMap().get("x"));

		IntIntMap m = new IntIntMap(4, 1);
		m.add(1, 2);
		// addIfExist adds only to keys that exist, so key 2 is never created and size stays 1.
		m.addIfExist(1, 3);
		m.addIfExist(2, 3);
		assertEquals(5, m.get(1));
		assertEquals(0, m.get(2));
		assertEquals(1, m.size());
	}
}

/*
 * Writes a MapValue holding each value type with DataOutputX.toBytes and reads it back with
 * DataInputX.readValue. It checks key order, the concrete types and the contents, including a
 * nested list and map. A leading type byte that no value type claims must raise DataIOException.
 */
package valvadex.lang.value;

import static org.junit.Assert.*;

import org.junit.Test;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.io.DataIOException;
import valvadex.util.StringEnumer;

public class ValueTest {

	@Test
	public void everyValueTypeRoundTrips() {
		MapValue m = new MapValue();
		// put returns the map, so calls chain. The Hangul text checks that non-ASCII strings
		// survive encoding.
		m.put("text", "가나 text").put("dec", -70000L).put("float", 1.5f).put("bool", true);
		// A null value is stored under its key. It reads back with containsKey true and get
		// returning null.
		m.put("blob", new BlobValue(new byte[] { 1, 2, 3 })).put("null", (Value) null);
		// The String array adds two elements, so the list holds five entries, with "c" at index 4.
		m.newList("list").add("a").add(Long.MAX_VALUE).add(2.5f).add(new String[] { "b", "c" });
		m.put("map", new MapValue().put("inner", 1));

		Value v = new DataInputX(DataOutputX.toBytes(m)).readValue();
		MapValue r = (MapValue) v;
		StringBuilder keys = new StringBuilder();
		for (StringEnumer en = r.keys(); en.hasMoreElements();) {
			keys.append(en.nextString()).append(' ');
		}
		// Keys come back in insertion order, not hash order.
		assertEquals("text dec float bool blob null list map ", keys.toString());
		assertEquals("가나 text", r.getText("text"));
		assertEquals(-70000L, r.getLong("dec"));
		assertEquals(1.5f, ((FloatValue) r.get("float")).value, 0f);
		assertTrue(r.getBoolean("bool"));
		assertEquals(60, r.get("blob").getValueType());
		assertArrayEquals(new byte[] { 1, 2, 3 }, ((BlobValue) r.get("blob")).value);
		assertTrue(r.containsKey("null"));
		assertNull(r.get("null"));
		ListValue l = (ListValue) r.get("list");
		assertEquals(5, l.size());
		assertEquals("a", l.getString(0));
		assertEquals(Long.MAX_VALUE, ((DecimalValue) l.get(1)).value);
		assertEquals(2.5f, ((FloatValue) l.get(2)).value, 0f);
		assertEquals("c", l.getString(4));
		assertEquals(1, ((MapValue) r.get("map")).getInt("inner"));
		// internList hands back the list already stored under the key rather than making a new
		// one.
		assertSame(l, r.internList("list"));
	}

	@Test(expected = DataIOException.class)
	public void unknownValueTypeFails() {
		// 99 is used as a type code that readValue does not accept.
		new DataInputX(new byte[] { 99 }).readValue();
	}
}

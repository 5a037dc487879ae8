/*
 * Lets plugin code add named extra values to a CounterPack1, wrapping floats as FloatValue and
 * ints and longs as DecimalValue.
 */
package valvadex.agent.plugin;

import valvadex.lang.pack.CounterPack1;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.MapValue;

public class WrCounterPack {
	private CounterPack1 pack;

	public WrCounterPack(CounterPack1 pack) {
		this.pack = pack;
	}

	public void put(String key, float px) {
		// The extra map is created on the first put, so a pack given no extras keeps extra null.
		if (pack.extra == null)
			pack.extra = new MapValue();
		this.pack.extra.put(key, new FloatValue(px));
	}

	public void put(String key, int px) {
		if (pack.extra == null)
			pack.extra = new MapValue();
		this.pack.extra.put(key, new DecimalValue(px));
	}

	public void put(String key, long px) {
		if (pack.extra == null)
			pack.extra = new MapValue();
		this.pack.extra.put(key, new DecimalValue(px));
	}

	public void put(String key, String px) {
		// A null string is skipped; any other string goes into the map as a plain String.
		if (px == null)
			return;
		if (pack.extra == null)
			pack.extra = new MapValue();
		this.pack.extra.put(key, px);
	}

	public CounterPack1 inner() {
		return this.pack;
	}

}

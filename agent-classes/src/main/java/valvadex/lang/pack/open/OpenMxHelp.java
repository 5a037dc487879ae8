/*
 * Keeps the attributes of one metric name as ordered key/value pairs, and writes or reads them as
 * the name, a decimal count and then each key and value text.
 */
package valvadex.lang.pack.open;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Description of a metric name: "help" text and "type" (counter, gauge). */
public class OpenMxHelp {
	public String name;
	public List<String[]> attrs = new ArrayList<String[]>();

	public OpenMxHelp(String name) {
		this.name = name;
	}

	/**
	 * A repeated key is added as a second entry, so both pairs are written.
	 */
	public void put(String key, String value) {
		attrs.add(new String[] { key, value });
	}

	public void write(DataOutputX out) {
		out.writeText(name).writeDecimal(attrs.size());
		for (int i = 0; i < attrs.size(); i++)
			out.writeText(attrs.get(i)[0]).writeText(attrs.get(i)[1]);
	}

	public static OpenMxHelp read(DataInputX in) {
		OpenMxHelp h = new OpenMxHelp(in.readText());
		int n = (int) in.readDecimal();
		for (int i = 0; i < n; i++)
			h.put(in.readText(), in.readText());
		return h;
	}
}

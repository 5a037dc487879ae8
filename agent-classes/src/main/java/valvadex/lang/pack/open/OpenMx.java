/*
 * Holds one metric sample: its name, time, value and ordered labels. write and the static read
 * move it through the binary stream in the same order: name, time, value, a label count, then each
 * key and value.
 */
package valvadex.lang.pack.open;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** One metric sample with its labels, printed in the exposition form name{k="v"} value time. */
public class OpenMx {
	public String name;
	public long time;
	public double value;
	public List<String[]> labels = new ArrayList<String[]>();

	public OpenMx(String name, long time, double value) {
		this.name = name;
		this.time = time;
		this.value = value;
	}

	public void addLabel(String key, String value) {
		labels.add(new String[] { key, value });
	}

	/**
	 * The label count goes ahead of the pairs so that read knows how many key and value texts
	 * follow.
	 */
	public void write(DataOutputX out) {
		out.writeText(name).writeLong(time).writeDouble(value);
		out.writeDecimal(labels.size());
		for (int i = 0; i < labels.size(); i++)
			out.writeText(labels.get(i)[0]).writeText(labels.get(i)[1]);
	}

	public static OpenMx read(DataInputX in) {
		OpenMx mx = new OpenMx(in.readText(), in.readLong(), in.readDouble());
		int n = (int) in.readDecimal();
		for (int i = 0; i < n; i++)
			mx.addLabel(in.readText(), in.readText());
		return mx;
	}

	/**
	 * With no labels the braces are left out, so a sample gives cpu 1.5 1000; one label job=api
	 * gives cpu{job="api"} 1.5 1000.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(name);
		if (labels.size() > 0) {
			sb.append('{');
			for (int i = 0; i < labels.size(); i++) {
				if (i > 0)
					sb.append(',');
				sb.append(labels.get(i)[0]).append("=\"").append(labels.get(i)[1]).append('"');
			}
			sb.append('}');
		}
		return sb.append(' ').append(value).append(' ').append(time).toString();
	}
}

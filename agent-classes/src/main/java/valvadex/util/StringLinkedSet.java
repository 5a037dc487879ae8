package valvadex.util;

/**
 * Strings in insertion order, capped like LinkedSet. elements() walks a copy, so removals made
 * meanwhile do not disturb it.
 */
public class StringLinkedSet extends LinkedSet<String> {
	public synchronized StringLinkedSet setMax(int max) {
		super.setMax(max);
		return this;
	}

	public synchronized StringLinkedSet putAll(String[] values) {
		// A null array throws NullPointerException; each element goes to put as it is.
		for (String v : values)
			put(v);
		return this;
	}

	public synchronized String[] getArray() {
		return set.toArray(new String[set.size()]);
	}

	public StringEnumer elements() {
		// Copied once here, so puts made later are not seen either.
		final String[] a = getArray();
		return new StringEnumer() {
			int i;

			public boolean hasMoreElements() {
				return i < a.length;
			}

			public String nextString() {
				return a[i++];
			}
		};
	}
}

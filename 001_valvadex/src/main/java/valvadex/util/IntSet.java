package valvadex.util;

/**
 * An unordered set of ints (open addressing, no cap). All methods are synchronized.
 */
public class IntSet {
	private int[] keys = new int[16];
	private boolean[] used = new boolean[16];
	private int count;

	public synchronized boolean contains(int key) {
		return used[slot(key, keys, used)];
	}

	public synchronized void put(int key) {
		int i = slot(key, keys, used);
		if (used[i])
			return;
		keys[i] = key;
		used[i] = true;
		if (++count * 2 > keys.length)
			grow();
	}

	public synchronized void putAll(int[] values) {
		for (int v : values)
			put(v);
	}

	public synchronized int size() {
		return count;
	}

	private static int slot(int key, int[] k, boolean[] u) {
		int m = k.length - 1;
		int i = (key * 0x9E3779B9 >>> 16) & m;
		while (u[i] && k[i] != key)
			i = (i + 1) & m;
		return i;
	}

	private void grow() {
		int[] ok = keys;
		boolean[] ou = used;
		keys = new int[ok.length * 2];
		used = new boolean[keys.length];
		for (int j = 0; j < ok.length; j++) {
			if (ou[j]) {
				int i = slot(ok[j], keys, used);
				keys[i] = ok[j];
				used[i] = true;
			}
		}
	}
}

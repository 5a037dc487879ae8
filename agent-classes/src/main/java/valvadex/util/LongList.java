/*
 * Keeps longs in an array that doubles when full, starting from at least 1 slot. Each method locks
 * the list.
 */
package valvadex.util;

/**
 * A growable list of longs.
 */
public class LongList {
	private long[] data;
	private int size;

	public LongList(int capacity) {
		data = new long[Math.max(capacity, 1)];
	}

	public synchronized void add(long v) {
		if (size == data.length)
			data = java.util.Arrays.copyOf(data, size * 2);
		data[size++] = v;
	}

	public synchronized long get(int i) {
		if (i >= size)
			throw new IndexOutOfBoundsException("index " + i + ", size " + size);
		return data[i];
	}

	public synchronized int size() {
		return size;
	}
}

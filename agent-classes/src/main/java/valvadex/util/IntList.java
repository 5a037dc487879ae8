/*
 * Keeps ints in an array that doubles when full. Each method locks the list.
 */
package valvadex.util;

/**
 * A growable list of ints.
 */
public class IntList {
	private int[] data;
	private int size;

	public IntList() {
		this(16);
	}

	public IntList(int capacity) {
		data = new int[Math.max(capacity, 1)];
	}

	public synchronized void add(int v) {
		if (size == data.length)
			data = java.util.Arrays.copyOf(data, size * 2);
		data[size++] = v;
	}

	public synchronized int get(int i) {
		if (i >= size)
			throw new IndexOutOfBoundsException("index " + i + ", size " + size);
		return data[i];
	}

	public synchronized int size() {
		return size;
	}
}

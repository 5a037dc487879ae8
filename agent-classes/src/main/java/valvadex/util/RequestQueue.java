package valvadex.util;

import java.util.LinkedList;

/**
 * A bounded producer/consumer queue. put never blocks and refuses items when full; get waits.
 */
public class RequestQueue<T> {
	private final LinkedList<T> queue = new LinkedList<T>();
	private int capacity;

	public RequestQueue(int capacity) {
		this.capacity = capacity;
	}

	/** Waits until an item arrives; an interrupt does not end the wait. */
	public synchronized T get() {
		while (queue.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		return queue.removeFirst();
	}

	/** Returns null when nothing arrives within timeout ms. */
	public synchronized T get(long timeout) {
		// nanoTime is used so changes to the wall clock do not move the deadline.
		long end = System.nanoTime() / 1000000L + timeout;
		while (queue.isEmpty()) {
			long left = end - System.nanoTime() / 1000000L;
			if (left <= 0)
				return null;
			try {
				// wait can return early or lose the item to another consumer, so the time left is
				// recomputed on each pass.
				wait(left);
			} catch (InterruptedException e) {
				// An interrupt ends the wait with null, unlike get().
				return null;
			}
		}
		return queue.removeFirst();
	}

	public synchronized boolean put(T o) {
		// A capacity of 0 or less refuses every item.
		if (queue.size() >= capacity)
			return false;
		queue.add(o);
		notify();
		return true;
	}

	public synchronized int size() {
		return queue.size();
	}

	public int getCapacity() {
		return capacity;
	}

	/** Items already queued beyond a smaller capacity stay queued. */
	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}
}

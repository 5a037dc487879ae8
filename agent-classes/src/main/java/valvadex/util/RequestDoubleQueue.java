package valvadex.util;

import java.util.LinkedList;

/**
 * Two bounded queues drained by the same consumers. put1/put2 never block and refuse items when
 * their queue is full; get serves queue 1 first and takes from queue 2 only when queue 1 is empty.
 */
public class RequestDoubleQueue<T> {
	private final LinkedList<T> queue1 = new LinkedList<T>();
	private final LinkedList<T> queue2 = new LinkedList<T>();
	private int capacity1, capacity2;

	public RequestDoubleQueue(int capacity1, int capacity2) {
		setCapacity(capacity1, capacity2);
	}

	public synchronized T get() {
		while (queue1.isEmpty() && queue2.isEmpty()) {
			try {
				// An interrupt is swallowed and the wait goes on.
				wait();
			} catch (InterruptedException e) {
			}
		}
		// queue 2 waits as long as queue 1 has items.
		return queue1.isEmpty() ? queue2.removeFirst() : queue1.removeFirst();
	}

	public synchronized boolean put1(T o) {
		return put(queue1, capacity1, o);
	}

	public synchronized boolean put2(T o) {
		return put(queue2, capacity2, o);
	}

	private boolean put(LinkedList<T> q, int capacity, T o) {
		// A capacity of 0 or less refuses every item.
		if (q.size() >= capacity)
			return false;
		q.add(o);
		// One item per put, so waking one waiting consumer is enough.
		notify();
		return true;
	}

	/** Items waiting in both queues. */
	public synchronized int size() {
		return queue1.size() + queue2.size();
	}

	public synchronized int size1() {
		return queue1.size();
	}

	public synchronized void setCapacity(int capacity1, int capacity2) {
		this.capacity1 = capacity1;
		this.capacity2 = capacity2;
	}
}

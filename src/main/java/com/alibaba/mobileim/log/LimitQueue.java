/*
 * Bounded FIFO buffer; both methods lock the instance, so offer and toArray never interleave.
 */
package com.alibaba.mobileim.log;

import java.util.ArrayDeque;

/**
 * A queue that keeps at most limit entries: offering to a full queue drops the oldest one.
 */
public class LimitQueue<E> {

	private final int limit;
	private final ArrayDeque<E> queue;

	public LimitQueue(int limit) {
		this.limit = limit;
		this.queue = new ArrayDeque<E>(limit);
	}

	public synchronized boolean offer(E e) {
		// Evicts first, so with a positive limit the size never exceeds it.
		if (queue.size() >= limit) {
			queue.poll();
		}
		return queue.offer(e);
	}

	public synchronized <T> T[] toArray(T[] a) {
		return queue.toArray(a);
	}
}

package com.zendanix.messaging.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Iterator wrapper that loops to the beginning of the list once the end is reached.
 *
 */
public class CircularIterator<T> implements Iterator<T>, Iterable<T> {
	/**
	 * next and getData take the read lock. reset takes the write lock because it re-sorts the
	 * array in place and replaces the index.
	 */
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private T[] data;
	private Comparator<T> comparator;
	private AtomicInteger index;
	private int modulus;
	private boolean notEmpty;
	
	public CircularIterator(Collection<T> data, Comparator<T> comparator) {
		if (data == null) {
			throw new IllegalArgumentException("Cannot initialize with null data");
		}
		this.comparator = comparator;
		// This is a snapshot: later changes to the source collection are not seen.
		this.data = data.toArray((T[]) new Object[0]);
		this.modulus = this.data.length;
		this.notEmpty = this.data.length > 0;
		// With a null comparator the elements must be Comparable, otherwise Arrays.sort throws
		// ClassCastException.
		this.reset();
	}

	/*
	 * Must check to see if the T[] array is empty before getting the index and 
	 * looking up the value.
	 * 
	 * Throws a NoSuchElementException if the source data is empty.
	 */
	public T next() {
		Lock readLock = lock.readLock();
		try {
			readLock.lock();
			if (!notEmpty) {
				throw new NoSuchElementException("Empty underlying collection");
			} else {
				return data[nextIndex(index)];
			}
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Returns the next item based on the previously incremented index provided.  Rather than incrementing
	 * a new index, this method uses the given index and atomically increments it.  This
	 * allows multiple iterators to share the same index and access data at the next position atomically.
	 * 
	 * Throws a NoSuchElementException if the source data is empty.
	 * @param idx shared index
	 * @return the item at the advanced index
	 */
	public T next(AtomicInteger idx) {
		Lock readLock = lock.readLock();
		try {
			readLock.lock();
			if (!notEmpty) {
				throw new NoSuchElementException("Empty underlying collection");
			} else {
				// A fresh shared index, marked by MIN_VALUE, starts from this iterator's own
				// position and then advances on its own.
				if (idx.get() == Integer.MIN_VALUE) {
					idx.set(nextIndex(index));
				} else {
					nextIndex(idx);
				}
            	return data[idx.get()];
			}
		} finally {
			readLock.unlock();
		}
	}
	
	/*
	 * Sets the index atomically, resetting it to zero if it exceeds the valid values.
	 */
	private int nextIndex(AtomicInteger index) {
		boolean isSet = false;
		int cur = 0;
		int next = 0;
		// MIN_VALUE means not started, so the first call yields 0. After that the index wraps:
		// with 3 elements it goes 0, 1, 2, 0. A failed compare-and-set means another thread
		// advanced it first, so the loop re-reads and retries.
		isSet = index.compareAndSet(Integer.MIN_VALUE, next);
		while (!isSet) {
			cur = index.get();
			next = ((cur + 1) % modulus);
			isSet = index.compareAndSet(cur, next);
		}
		return next;
	}

	public boolean hasNext() {
		// This is true forever for non-empty data, so a for-each loop over this object never ends
		// unless the caller breaks out.
		return notEmpty;
	}

	public void reset() {
		Lock writeLock = lock.writeLock();
		try {
			writeLock.lock();
			if (this.comparator == null) {
				Arrays.sort(this.data);
			} else {
				Arrays.sort(this.data, this.comparator);
			}
			this.index = new AtomicInteger(Integer.MIN_VALUE);
		} finally {
			writeLock.unlock();
		}
	}
	
	public void remove() {
		throw new UnsupportedOperationException("Underlying collection cannot be modified");
	}

	public Iterator<T> iterator() {
		return this;
	}
	
	/**
	 * Returns an unmodiable list containing the data in this iterator.
	 * @return unmodifiable view of the data
	 */
	public List<T> getData() {
		Lock readLock = lock.readLock();
		try {
			readLock.lock();
			return Collections.unmodifiableList(Arrays.asList(this.data));
		} finally {
			readLock.unlock();
		}
	}
}

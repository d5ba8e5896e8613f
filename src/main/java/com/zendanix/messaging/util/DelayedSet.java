/*
 * Holds Expirable elements sorted by a comparator and lets a consumer block in drainTo until the
 * head's delay passes, then take every due element at once. One lock guards the map. add,
 * reschedule and remove signal the condition so that a waiting drainer rechecks the head.
 */
package com.zendanix.messaging.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An unbounded blocking queue designed to allow elements to be rescheduled
 * instead of removed and readded to the queue.
 * 
 * Modeled after DelayQueue. Elements are ordered by a comparator, and
 * getDelay() decides when they are ready to be drained.
 *
 */
public class DelayedSet<T extends Expirable> {
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Stored as every key's value, so a remove that returns it proves the element was present.
	 */
	private final static Object FAKE = new Object();
	private SortedMap<T, Object> backingMap = new TreeMap<T, Object>(new ExpirableComparator());
	private Condition available = lock.newCondition(); 
	
	public DelayedSet() {
		this(new ExpirableComparator());
	}
	
	public DelayedSet(Comparator<Expirable> comparator) {
		// Replaces the map built by the field initializer, so the given comparator decides both
		// order and equality.
		backingMap = new TreeMap<T, Object>(comparator);
	}

	public void add(T element) {
        if (element == null) {
        	throw new IllegalArgumentException("Cannot add null");
        }
        final ReentrantLock lock = this.lock;
        lock.lock();
        
        try {
        	T firstKey = peek();
            backingMap.put(element, FAKE);
            // Waiters are woken only when the set was empty or the new element sorts, by its own
            // compareTo, ahead of the old head, since only then can the earliest wait shrink.
            if (firstKey == null || firstKey.compareTo(element) > 0) {
            	available.signalAll();
            }
        } finally {
            lock.unlock();
        }
	}
	
	public boolean reschedule(T element, long timestamp) {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
        	//Remove the instance from the main inventory
        	if (backingMap.remove(element) != FAKE) {
        		return false;
        	}
        	element.setExpiration(timestamp);
        	
        	backingMap.put(element, FAKE);
        	available.signalAll();
        	return true;
        } finally {
            lock.unlock();
        }
		
	}
	
	public int drainTo(Collection<? super T> collection) throws InterruptedException {
		T first;
		
        final ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
        	//Keep track of elements so we can return to the caller and give them some idea of what is going on.
        	int count = 0;

			first = peek();
			if (first == null) {
				// Waits once; if a remove empties the set meanwhile, zero is returned.
				available.await();
			}

			first = peek();
			if (first == null) {
				return count;
			}

			long nanos = first.getDelay(TimeUnit.NANOSECONDS);

			// Waits at most the head's remaining delay. An earlier signal ends the wait, so
			// nothing may be due and zero is returned.
			if ( nanos > 0 ) {
				available.awaitNanos(first.getDelay(TimeUnit.NANOSECONDS));
				
			}
			
			// Takes due elements in sorted order and stops at the first one still pending.
			while ((first = peek()) != null && first.getDelay(TimeUnit.NANOSECONDS) <= 0) {
				backingMap.remove(first);
				collection.add(first);
				count++;
			}
			
			return count;
        } finally {
            lock.unlock();
        }
	}
	
	public boolean remove(T element) {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
        	Object removed = backingMap.remove(element);
        	available.signalAll();
        	return (removed == FAKE);
        } finally {
            lock.unlock();
        }
	}
	
	public int size() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			return backingMap.size();
		} finally {
			lock.unlock();
		}
	}
	
	public Iterator<T> iterator() {
		final ReentrantLock lock = this.lock;
        lock.lock();
		try {
			return backingMap.keySet().iterator();
		} finally {
			lock.unlock();
		}
	}
	
	public void clear() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
        	backingMap.clear();
        } finally {
        	lock.unlock();
        }
	}
	
	public T peek() {
		final ReentrantLock lock = this.lock;
        lock.lock();
        try {
        	if (size() == 0) {
        		return null;
        	}
        	return backingMap.firstKey();
        } finally {
        	lock.unlock();
        }
	}
}

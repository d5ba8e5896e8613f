package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.util.CircularIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class CountingLoadBalancer {

	private static final Logger logger = Logger.getLogger(CountingLoadBalancer.class);

	private CircularIterator<RTContext> iterator;
	private int size;
	private int threshold;
	private AtomicInteger retrievals;

	/**
	 * Contexts are ordered by ascending weight, so the lightest one compares lowest.
	 */
	private Comparator<RTContext> comparator = new Comparator<RTContext>() {

		@Override
		public int compare(RTContext o1, RTContext o2) {
			return o1.getWeight().compareTo(o2.getWeight());
		}
	};

	private int sortingFactor;

	/**
	 * Only contexts with an initialized producer are kept, and size is fixed from this filtered
	 * list.
	 */
	public CountingLoadBalancer(Collection<RTContext> rtContextList, int threshold, int sortingFactor) {
		Collection<RTContext> ctxts = new ArrayList<RTContext>();

		for (RTContext rtContext : rtContextList) {
			// Only add context to the list if the producer has been
			// initialized
			if (rtContext.getProducer() != null)
				ctxts.add(rtContext);
		}

		iterator = new CircularIterator<RTContext>(ctxts, comparator);
		size = ctxts.size();
		this.threshold = threshold;
		retrievals = new AtomicInteger(0);
		this.sortingFactor = sortingFactor;
	}

	public int getSize() {
		return size;
	}

	public RTContext getNextProducer(AtomicInteger index) {
		if (getSize() == 0)
			return null;
		RTContext minContext = null;
		// Counts calls since the last reset, which reset compares against size times
		// sortingFactor.
		retrievals.incrementAndGet();
		// This makes at most one lap from the caller's index. It returns the first available
		// context under the threshold, or else the available context with the least weight, or
		// null when none is available.
		for (int i = 0; i < size; i++) {
			RTContext context = iterator.next(index);
			if (context.isAvailable()) {
				if (context.getWeight() < threshold) { // Easy one: return the
														// first context we find
														// that is under the
														// threshold
					context.hit();
					return context;
				}
				if (minContext == null || comparator.compare(context, minContext) < 0) { // record
																							// the
																							// minimum
																							// context
					minContext = context;
				}
			}
		}
		if (minContext != null) {
			minContext.hit();
		}
		return minContext;
	}

	/**
	 * Attempts to reset the balancer. If the number of
	 * #getNextProducer(AtomicInteger) operations exceeds(or equals) the
	 * #sortingFactor times the size of the list, then it will reset the
	 * balancer.
	 * 
	 * @return <code>true</code> if this balancer has been reset.
	 */
	public boolean reset() {
		boolean result = false;
		// The count is taken atomically and added back when no reset happens, so calls made in the
		// meantime are kept. With size 4 and sortingFactor 5, a reset needs 20 or more calls. With
		// size 0, every attempt resets.
		int retr = retrievals.getAndSet(0);
		if (retr >= size * sortingFactor) {
			iterator.reset();
			result = true;
		} else {
			retrievals.addAndGet(retr);
		}
		if (logger.isDebugEnabled()) {
			List<RTContext> contexts = iterator.getData();
			StringBuilder sb = new StringBuilder();
			for (RTContext rtContext : contexts) {
				sb.append("\n").append(rtContext.getStatistics());
			}
			logger.debug(sb.toString());
		}
		return result;
	}

}

/*
 * Picks among the RTContexts that have a producer, held in a fixed unmodifiable list, by walking a
 * caller-supplied ModuloIndexer. An indexer with no value is seeded from the shared curIndex
 * counter, which spreads fresh callers across the list. After that, calls with the same indexer
 * continue from its stored index. The first available context found is returned, or null if none
 * is.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.util.ModuloIndexer;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RoundRobinLoadBalancer<T> implements ProducerLoadBalancer<ModuloIndexer> {

	final private static Logger logger = Logger.getLogger(RoundRobinLoadBalancer.class.getName());
	private List<RTContext> contextList = null;
	private volatile int curIndex = 0;

	/**
	 * public constructor
	 * @param rtContextList
	 */
	public RoundRobinLoadBalancer(Collection<RTContext> rtContextList) {
		contextList = new LinkedList<RTContext>();
		for (Iterator<RTContext> it = rtContextList.iterator(); it.hasNext();) {
			RTContext rtCtx = it.next();
			if (rtCtx.getProducer() != null)
				contextList.add(rtCtx);
		}
		contextList = Collections.unmodifiableList(contextList);
		logger.log(Level.DEBUG, "Loadbalancer size is " + contextList.size());
	}

	public int getBindingCounts() {
		return contextList.size();
	}
	
	/**
	 * Returns next available producer starting from the NodeIndexer value
	 * 
	 * @param nodeIndex
	 * @return equal probability and if none, null
	 */
	public RTContext getNextProducer(final ModuloIndexer nodeIndex) {
		int listSize = contextList.size();

		if (listSize <= 0)
			return null;

		if (nodeIndex.getIndex() == ModuloIndexer.NO_VALUE) {
			if (curIndex < 0)
				curIndex = 0;
			// curIndex is pre-incremented, so the first seeded indexer gets 1, not 0. The negative
			// check resets curIndex to 0 after ++ wraps it past Integer.MAX_VALUE.
			nodeIndex.setIndex(++curIndex);
		}

		RTContext beginVal = contextList.get(nodeIndex.getIndex());

		// The seeded or stored position is tried first, before the indexer is advanced.
		if (beginVal != null && beginVal.isAvailable())
			return beginVal;

		// After the start position, tries up to listSize more positions taken from the indexer, so
		// with 3 contexts it makes at most 4 checks in all, then gives null.
		for (int i=0; i < listSize; i++) {


			RTContext tmpVal = contextList.get(nodeIndex.incrementAndGetIndex());
			if (tmpVal.isAvailable())
				return tmpVal;
		}

		return null;
	}
}

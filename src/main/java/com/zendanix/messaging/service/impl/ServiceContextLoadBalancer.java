/*
 * Picks the next available RTContext from a fixed snapshot of contexts, in one of two ways: a
 * lock-guarded shared iterator that cycles round robin, or a caller-held ModuloIndexer seeded from
 * a shared atomic counter; both skip entries whose isAvailable is false.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.util.ModuloIndexer;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class holds round robin collection and provides index functionality to loop through collection.
 **/
public class ServiceContextLoadBalancer<T> {

	private static final Logger logger = Logger.getLogger(ServiceContextLoadBalancer.class.getName());
	
	private List<RTContext> contextList = null;
	
	private Iterator<RTContext> contextIterator;
	
	private ReentrantLock lock = new ReentrantLock(false);
	
	private final AtomicInteger curIndex = new AtomicInteger(0);
	
	
	public ServiceContextLoadBalancer(Collection<RTContext> rtContextList)
	{
		// Copies the input into an unmodifiable list, so later changes to the caller's collection
		// do not affect the rotation.
		contextList = Collections.unmodifiableList(new LinkedList<RTContext>(rtContextList));
		logger.log(Level.DEBUG, 	"Loadbalancer size is "+contextList.size());
		contextIterator = contextList.iterator();
	}

	public RTContext getNext(){
		if(contextList.isEmpty())
			return null;
		
		return getNextAvail(null, true);
			
	}
	
	/**
	 * Recurses once per unavailable entry, for at most one cycle: with [A,B,C], the iterator at A
	 * and all three unavailable, it sees A, B, C, then A again and returns null.
	 */
	private RTContext getNextAvail(RTContext rtCtx, boolean first){
		
		RTContext retVal = null;
		if(contextList.isEmpty())
			return retVal;

		lock.lock();
		try
		{
			// The lock makes the hasNext check, the reset and next one step, so concurrent callers
			// never advance the shared iterator past its end.
			if( !contextIterator.hasNext() )
				contextIterator = contextList.iterator();
		
			retVal = contextIterator.next();
		}
		finally
		{
			lock.unlock();
		}
		
		// remember the starting element; stop once a full cycle comes back to it
		if(first)
			rtCtx = retVal;
		else if(rtCtx == retVal)
			return null;
		
		
		if(retVal.isAvailable())
			return retVal;
		else
			return getNextAvail(rtCtx,false);
	}
	
	public int getBindingCounts()
	{
		return contextList.size();
	}
	
	public RTContext getNextAvail(ModuloIndexer nodeIndex)
	{
		int listSize = contextList.size();
		if(listSize <= 0)
			return null;
		
		if(nodeIndex.getIndex() == ModuloIndexer.NO_VALUE)
		{
			// Resets a counter that has gone negative, such as after incrementAndGet wraps past
			// Integer.MAX_VALUE, before handing out the next start index.
			if(curIndex.get() < 0)
				curIndex.set(0);
			
			nodeIndex.setIndex(curIndex.incrementAndGet());
		}
				
		RTContext beginVal = contextList.get(nodeIndex.getIndex());
		if( beginVal != null && beginVal.isAvailable() )
			return beginVal;
	
		RTContext nextVal = null;
		
		for(int i=0;i<listSize; i++)
		{
			nextVal = contextList.get(nodeIndex.incrementAndGetIndex());
			if( nextVal.isAvailable() )
				return nextVal;
		}
		
		// When no entry was available, this returns the last one examined instead of null, unlike
		// the iterator-based getNext.
		return nextVal;

	}
}

/*
 * Extends Semaphore with a close operation that takes away every free permit and interrupts the
 * threads waiting for one.
 */
package com.zendanix.messaging.util;

import java.util.Collection;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;

/**
  *   A monitored <code>Semaphore</code>
  *   Based on Semaphore from java.util.concurrent
  *  
  */  

class MonitoredSemaphore extends Semaphore
{
	private static final Logger logger = Logger.getLogger(MonitoredSemaphore.class.getName());
	
	private static final long serialVersionUID = 1856732090704739559L;

	public MonitoredSemaphore(int permits)
	{
		super(permits);
	}

	public MonitoredSemaphore(int permits, boolean fair)
	{
		super(permits, fair);
	}

	public void close()
	{
		// Taking all available permits makes later tryAcquire calls fail until permits are
		// released again.
		drainPermits();
		// getQueuedThreads is only a snapshot, so a thread that starts waiting after this call is
		// not interrupted.
		Collection<Thread> queuedThreads = getQueuedThreads();
		for(Thread t : queuedThreads)
		{
			// Each interrupted waiter leaves acquire() with an InterruptedException.
			t.interrupt();
			logger.debug("Interrupting thread - "+t.getName());
		}
	}
}

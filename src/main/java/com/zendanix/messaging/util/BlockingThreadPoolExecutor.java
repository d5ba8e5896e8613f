package com.zendanix.messaging.util;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A thread pool that blocks submission of new tasks, if no threads are avaialable
 * 
 * Default constructor of ThreadPoolExecutor rejects any new task, if there are no 
 * threads available in the pool. Using the blocking ThreadPool executor, users can submit
 * tasks without fear of getting RejectedExecutionException. Instead, the executor simply
 * blocks until there is a thread available in the pool. 
 * 
 **/

public class BlockingThreadPoolExecutor extends ThreadPoolExecutor 
{	
	private static final Logger logger = Logger.getLogger(BlockingThreadPoolExecutor.class.getName());	
	
	/**
	 * Each accepted task holds one permit from here until afterExecute runs for it, or until a
	 * failed submission hands it back, so free permits track free slots rather than idle threads.
	 */
	private volatile MonitoredSemaphore semaphore;
	private static final int DEFAULT_NO_OF_LOOPS = 100;
	/**
	 * This is the sleep in milliseconds between retries while the pool keeps rejecting. It can be
	 * overridden with the system property blockingThreadPool.maxLoopWaitTime.
	 */
	private static int maxLoopWaitTime = 100;
	
	static {
		String tmpMaxLoopWaitTime = "";
		
		try {
			tmpMaxLoopWaitTime = System.getProperty("blockingThreadPool.maxLoopWaitTime", "100");
			maxLoopWaitTime  = Integer.parseInt(tmpMaxLoopWaitTime);
		} catch (NumberFormatException e) {
			// The assignment above did not happen, so the value stays at 100.
			logger.log(Level.ERROR, "Invalid maxLoopWaitTime - Using " + maxLoopWaitTime);
		} 		
	}
	
	public BlockingThreadPoolExecutor (int corePoolSize, 
									   int maximumPoolSize, 
									   long keepAliveTime, 
									   TimeUnit unit, 
									   SynchronousQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		// Permits equal maximumPoolSize, so at most that many submitted tasks can be in flight at
		// once.
		semaphore = new MonitoredSemaphore(maximumPoolSize, false);		
	}
	
	public BlockingThreadPoolExecutor (int corePoolSize, 
			   						   int maximumPoolSize, 
			   						   long keepAliveTime, 
			   						   TimeUnit unit, 
			   						   SynchronousQueue<Runnable> workQueue, 
			   						   ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
		// This constructor allows one permit fewer than the thread count, for example 4 threads
		// give 3 permits. A pool of size 1 still gets 1 permit so it can accept work.
		int maxSemaphores = (maximumPoolSize == 1) ? 1 : maximumPoolSize-1;
		semaphore = new MonitoredSemaphore(maxSemaphores, false);		
	}
	
	/**
	 * @see java.util.concurrent.ThreadPoolExecutor#submit(java.util.concurrent.Callable)
	 */
	public <T> Future<T> submit (Callable<T> task) { 
        if (task == null) throw new NullPointerException();
        
        FutureTask<T> ftask = new FutureTask<T>(task);
        
        try {
        	// Waits for a permit with no practical limit. A TimeoutException becomes
        	// RejectedExecutionException so the ExecutorService signature is kept.
        	execute(ftask, Long.MAX_VALUE, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
			logger.log(Level.WARN, "Wait timed-out");
			throw new RejectedExecutionException(e);        	
        }
        return ftask;
    }
	
	/**
	 * @see java.util.concurrent.ThreadPoolExecutor#submit(java.util.concurrent.Callable)
	 */
	public <T> Future<T> submit (Callable<T> task, long timeout, TimeUnit timeUnit) throws TimeoutException, RejectedExecutionException { 
        
		if (task == null) {
			throw new NullPointerException();
		}

		FutureTask<T> ftask = new FutureTask<T>(task);
        execute(ftask, timeout, timeUnit);           

        return ftask;
    }	
	
	/**
	 * @see java.util.concurrent.ThreadPoolExecutor#execute(java.lang.Runnable)
	 */
	public void execute(Runnable r) {
		try {
        	execute(r, Long.MAX_VALUE, TimeUnit.SECONDS);       
        } catch (TimeoutException e) {
        	logger.log(Level.WARN, "Wait timed-out", e);
        	throw new RejectedExecutionException(e);
        }
	}

	/**
	 * Returns false without queuing when the pool is shutting down. Throws
	 * RejectedExecutionException when no permit arrives in time or the pool keeps rejecting. Other
	 * exceptions are logged, release the permit and give false.
	 */
	public boolean execute(Runnable r, long timeout, TimeUnit timeUnit) throws TimeoutException, RejectedExecutionException {
		boolean trace = logger.isEnabledFor (Level.DEBUG) ;
		boolean acquired = false;
		boolean isExecuted = false;
		
		try {
			if (trace) {
				logger.log(Level.DEBUG, "Before acquiring semaphore permit - " + semaphore.availablePermits());
			}
			
			// Return false, if the thread pool is either terminating or shutdown 
			if (isTerminating() || isShutdown()) {
				if (trace) {
    				logger.log(Level.DEBUG, "ThreadPool is either terminating or shutdown ");
    			}				
				return false;
			}
				

			//The max time before this method has to return 
			long maxWaitTime = System.currentTimeMillis() + timeUnit.toMillis(timeout);
			
			acquired = semaphore.tryAcquire(timeout, timeUnit);
			
			if (!acquired) {
				logger.log(Level.INFO, "Semaphore acquire wait timed-out - " + timeout);
				throw new RejectedExecutionException("No threads available in the pool.");
			}
			
			if (trace) {
				logger.log(Level.DEBUG, "After acquiring semaphore permit - " + semaphore.availablePermits());
			}

			//Double check if the threadpool is not getting shutdown at this point
            // Return false, if the thread pool is either terminating or shutdown 
			if (isTerminating() || isShutdown()) {
				if (trace) {
    				logger.log(Level.DEBUG, "ThreadPool is either terminating or shutdown ");
    			}				
				semaphore.release();
				return false;
			}
			
			
			//Retry the submission until the pool accepts the task or the wait time runs out
			for (int i = 0 ; i < DEFAULT_NO_OF_LOOPS ; i++) {
				
				try { 
					super.execute(r);
					isExecuted = true;
					break;

				} catch (RejectedExecutionException e) {
					long timeLeft = maxWaitTime - System.currentTimeMillis();
					
					if (timeLeft <= 0) throw e;
					
					//A thread has not still freed up in the pool
					if (trace) {
						logger.log(Level.DEBUG, "Waiting for " + (maxLoopWaitTime + "/" + timeLeft) +  " for a thread to be available in the pool - ");
					}
					
					// Sleep for some time before which you check the pool again
					Thread.sleep(maxLoopWaitTime);
				}			
			} //end of for loop

			if (!isExecuted) throw new RejectedExecutionException("No threads available in the pool.");
		
        } catch (RejectedExecutionException e) {
			logger.log(Level.WARN, "Task rejected ", e);
			// The permit is released only if it was taken. A task accepted by super.execute keeps
			// its permit until afterExecute.
			if (acquired) semaphore.release();
			throw e;
        } catch (Exception e) {
        	logger.log(Level.WARN, "Could not submit the runnable task ", e);
        	if (acquired) semaphore.release();
        	if (e instanceof InterruptedException) {
        		// The interrupt flag is restored so the caller can still see the interrupt.
        		Thread.currentThread().interrupt();
        		throw new RejectedExecutionException(e);
        	}
        }

        return isExecuted;
	}
	
	/**
	 * Blocks until a semaphore permit is available or the thread is
	 * interrupted. The permit is released again right away, so the caller
	 * only waits for free capacity without submitting a task.
	 */
	public void acquireUntilInterrupted() {
        boolean acquired = false;
        boolean trace = logger.isEnabledFor (Level.DEBUG) ;

		// Return, if the thread pool is either terminating or shutdown 
		if (isTerminating() || isShutdown()) {
			if (trace) {
				logger.log(Level.DEBUG, "ThreadPool is either terminating or shutdown ");
			}				
			return;
		}
			
        try {
        	semaphore.acquire();
        	acquired = true;
        } catch (InterruptedException e) {
        	logger.log(Level.INFO, "Exception which acquiring semaphore ", e);
        } finally {
        	if (acquired) {
        		semaphore.release();
        	}
        }
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
	}
	
	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		boolean trace = logger.isEnabledFor (Level.DEBUG) ;

		super.afterExecute(r, t);

		if (trace) {
			logger.log(Level.DEBUG, "Before releasing semaphore permit - " + semaphore.availablePermits());
		}
		
		// Runs on the worker thread after every task, including ones that threw, and returns the
		// permit taken in execute.
		semaphore.release();
		
        if (trace) {
			logger.log(Level.DEBUG, "After releasing semaphore permit - " + semaphore.availablePermits());
        }
	}
	
	/**
	 * Closes the semaphore once every worker has finished, before the base hook runs.
	 */
	@Override
	protected void terminated() {
		//Close the semaphore before the pool terminates
		semaphore.close();
		
		//Now call the terminated method
		super.terminated();
	}
	
	/**
	 * Returns free permits, which is not the same as idle threads.
	 */
	public int getAvailableCount() {
		return semaphore.availablePermits();
	}
}

/*
 * Runs as a timer task that checks the producer connection of each available context in every
 * RUNNING registered service. Each check runs on a pooled worker, and the caller waits up to
 * pingTimeout milliseconds for its answer. A false result or an exception marks the connection
 * failed for recycling. On a timeout the optional deadlock detector is consulted first. As the
 * detector's registered listener, notify raises the pool limit held in threadPoolSize and hands
 * the connection to the connection manager.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.service.IDeadlockListener;
import com.zendanix.messaging.service.Service;
import com.zendanix.messaging.util.DefaultThreadFactory;
import com.zendanix.messaging.util.MessagingException;

import java.util.Iterator;
import java.util.Queue;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

class ConnectionPingHandler extends TimerTask implements IDeadlockListener {
	private static final Logger logger = Logger.getLogger(ConnectionPingHandler.class.getName());
	private ThreadPoolExecutor pingerPool;
	private long pingTimeout;
	private DeadlockDetector deadlockDetector;
	private ConnectionManager connectionManager;
	private ServiceRegistry serviceRegistry;
	private final AtomicInteger threadPoolSize;

	public ConnectionPingHandler(int maxThreads, long timeout, ConnectionManager connectionManager, 
			ServiceRegistry serviceRegistry, DeadlockDetector deadlockDetector) throws MessagingException {
		// Holds the pool's current maximum so notify can raise it atomically from another thread.
		this.threadPoolSize = new AtomicInteger(maxThreads);
		// With zero core threads and a SynchronousQueue nothing is queued: each submit needs an
		// idle thread or a new one under the maximum, otherwise the executor's default policy
		// throws RejectedExecutionException, and a zero keep-alive lets idle threads end at once.
		this.pingerPool = new ThreadPoolExecutor(0, this.threadPoolSize.get(), 0, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new DefaultThreadFactory("ConnectionPingWorker - "));
		this.pingTimeout = timeout;
		this.connectionManager = connectionManager;
		this.serviceRegistry = serviceRegistry;
		this.deadlockDetector = deadlockDetector;
		
		logger.log(Level.INFO, "Ping timeout: "+this.pingTimeout);
		logger.log(Level.INFO, "Deadlock detection switched "+(deadlockDetector != null ? "on" : "off"));
		
		// Registration is what lets deadlock reports reach notify; without a detector the pool
		// size never changes.
		if (deadlockDetector != null)
			deadlockDetector.addListener(this);
	}
	

	/**
	 * Pings run one after another and each may block for the full timeout, so one run can take the
	 * ping count times pingTimeout.
	 */
	public void run() {
		try {
			Iterator<Service> iter = serviceRegistry.iterator();
			while(iter.hasNext()) {
				ServiceImpl service = (ServiceImpl)iter.next();
				Queue<RTContext> rtCtxList = service.getContext().getContextList();
				
				if (service.getState() != Service.State.RUNNING) {
					logger.log(Level.DEBUG, "Service is not in RUNNING state - "+service.getServiceName());
					continue;
				}
				
				// Only contexts that are available and have a producer are pinged; the rest are
				// skipped without any status change.
				for (RTContext rtCtx: rtCtxList) {
					if (rtCtx.isAvailable() && rtCtx.getProducer() != null) {
						logger.log(Level.INFO, "Pinging - " + service.getServiceName() + " - " + rtCtx.getBindingContext().getTransportId());

						Future<Boolean> future = null;
						try {
							ConnectionPingWorker pingWorker = new ConnectionPingWorker(service, rtCtx);
							future = pingerPool.submit(pingWorker);
							// Blocks this timer thread until the worker answers or pingTimeout
							// elapses, for example 5000 meaning five seconds.
							Boolean isValid = future.get(pingTimeout, TimeUnit.MILLISECONDS); 
							
							if (!isValid) {
								connectionManager.setFailedConnectionStatus(rtCtx.getBindingContext(), BindingContext.FailType.RESOURCE_RECYCLE);
								logger.log(Level.WARN, "Setting Connection invalid for - " + rtCtx.getBindingContext().getTransportId());
							}
						} catch (TimeoutException e) {
							boolean notify = true;
							logger.log(Level.WARN, "Timeout in validating connection - " + rtCtx.getBindingContext().getTransportId());							
							
							// When a deadlock is detected the connection is not marked failed here
							// and its worker is left running.
							if (deadlockDetector != null)
								if (deadlockDetector.detectDeadlockOnInfrastructure(rtCtx.getBindingContext(), service.getContext()))
									notify = false;

							// the failed connection is recycled, so its hung ping is cancelled to free the worker;
							// a deadlocked one keeps its worker and notify() grows the pool instead
							if (notify) {
								connectionManager.setFailedConnectionStatus(rtCtx.getBindingContext(), BindingContext.FailType.RESOURCE_RECYCLE);
								// Passing true interrupts the worker thread blocked in the hung
								// check.
								future.cancel(true);
							}
						} catch (Exception e) {
							logger.log(Level.WARN, "Exception in validating connection - " + rtCtx.getBindingContext().getTransportId(), e);
							connectionManager.setFailedConnectionStatus(rtCtx.getBindingContext(), BindingContext.FailType.RESOURCE_RECYCLE);
						}
					}
				}
			}
		} catch (Throwable t) {
			logger.log(Level.WARN, "ConnectionPingHandler - exception ", t);
		}
	}
	
	/**
	 * Reports FALSE when the context has no producer; otherwise the connection manager's producer
	 * check decides.
	 */
	private Boolean isValidConnection (ServiceImpl service, RTContext rtCtx) {
		boolean trace = logger.isEnabledFor(Level.DEBUG);		
		Boolean isValid = Boolean.FALSE;
		
		if (rtCtx.getProducer() != null) {
			isValid = connectionManager.isValidProducer(rtCtx);
			if (trace) logger.log(Level.DEBUG, "Producer status - " + isValid);
		}
		
		if (!isValid)
			return Boolean.FALSE;
		
		return isValid;
	}

	/* IDeadlockListener implementation */

	public void notify(BindingContext bindingContext) {
		logger.error("Deadlock on "+bindingContext+". Restoring resources");
		// Each deadlock adds one thread to the limit, making up for the worker left stuck on that
		// connection.
		pingerPool.setMaximumPoolSize(threadPoolSize.incrementAndGet());
		connectionManager.handleDeadlockedConnection(bindingContext);
	}
	
	/**
	 * An inner class so that call can reach the outer handler's isValidConnection and its
	 * connection manager.
	 */
	class ConnectionPingWorker implements Callable<Boolean> {
		private ServiceImpl service;
		private RTContext rtContext;
		
		public ConnectionPingWorker(ServiceImpl service, RTContext rtCtx) {
			this.service = service;
			this.rtContext = rtCtx;
		}
		
		public Boolean call() throws Exception {
			return isValidConnection(service, rtContext);
		}
	}

}

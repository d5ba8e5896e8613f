/*
 * Runs one background thread that gathers alerts in a concurrent map and hands each to a thread
 * pool, which calls the listener's onAlert. sendAlert stores the alert and wakes the thread
 * through a lock condition; the thread waits up to 60 seconds while the map is empty, then
 * dispatches and removes every key it finds. Because the map is keyed by the alert's equals and
 * hashCode, equal alerts sent before a pass collapse into one notification. start begins
 * dispatching and cancel stops the loop and shuts the pool down.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.config.MOMDefaults;
import com.zendanix.messaging.service.alert.Alert;
import com.zendanix.messaging.service.alert.AlertListener;
import com.zendanix.messaging.util.DefaultThreadFactory;

import java.util.Enumeration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AlertHandler extends Thread {

	private static final Logger logger = Logger.getLogger(AlertHandler.class.getName());	

	private ThreadPoolExecutor executor;

	private AtomicBoolean finished;

	private Condition availCondition;

	private ReentrantLock lock;

	private AlertListener alertListener;

	private ConcurrentHashMap<Alert, Boolean> alertMap = new ConcurrentHashMap<Alert, Boolean>(100);
	

	AlertHandler(AlertListener alertListener, int minThreads, int maxThreads, int queueSize, boolean allowCoreThreadTimeOut, long keepAliveTime, boolean useCallerRunsPolicy) {
		
		BlockingQueue<Runnable> queue;
		logger.info("Using alert thread pool executor queue size = " + queueSize);
		logger.info("Using alert thread pool executor allow core thread timeout = " + allowCoreThreadTimeOut);
		// ThreadPoolExecutor rejects a negative keep-alive, and allowCoreThreadTimeOut(true)
		// rejects a zero one, so either case falls back to the default instead of throwing.
		if (keepAliveTime < 0 || (allowCoreThreadTimeOut && keepAliveTime == 0)) {
			logger.warn("Invalid value of alert thread pool executor keep alive time: " + keepAliveTime + "; using default");
			keepAliveTime = MOMDefaults.DEFAULT_ALERT_POOL_KEEPALIVE;
		} else {
			logger.info("Using alert thread pool executor keep alive time = " + keepAliveTime );
		}
		// A size of 0 gives a direct hand-off, where each task starts a thread up to maxThreads or
		// is rejected; a negative size or Integer.MAX_VALUE gives an unbounded queue, so the pool
		// never grows past minThreads; any other size gives a bounded queue of that length.
		if (queueSize == 0) {
			queue = new SynchronousQueue<Runnable>();
		} else if (queueSize < 0 || queueSize == Integer.MAX_VALUE) {
			queue = new LinkedBlockingQueue<Runnable>();
		} else {
			queue = new ArrayBlockingQueue<Runnable>(queueSize);
		}		
		executor = new ThreadPoolExecutor(minThreads, maxThreads, keepAliveTime, TimeUnit.MILLISECONDS, queue,new DefaultThreadFactory("MOM AlertHandler Thread "));		
		executor.allowCoreThreadTimeOut(allowCoreThreadTimeOut);
		logger.info("Using CallerRunsPolicy for alert handler thread pool executor: " + useCallerRunsPolicy);
		// Otherwise the default abort policy applies: when the pool is full, execute throws, run
		// logs it and the alert is dropped. With this policy the handler thread calls the listener
		// itself.
		if(useCallerRunsPolicy){
			executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
		}

		lock = new ReentrantLock(false);
		availCondition = lock.newCondition();

		finished = new AtomicBoolean(false);

		this.alertListener = alertListener;
		
		logger.log(Level.DEBUG, "Created AlertHandler ");


	}

	public ConcurrentHashMap<Alert, Boolean> getAlertMap() {
		return alertMap;
	}

	/**
	 * A null alert stores nothing but still wakes the thread. Condition requires the lock to be
	 * held while signalling.
	 */
	public void sendAlert(Alert a) {
		
		if(a != null){
			alertMap.put(a, true);
		}

		lock.lock();
		try {
			availCondition.signalAll();
		} finally {
			lock.unlock();
		}

	}

	void setAlertListener(AlertListener listener) {
		this.alertListener = listener;
	}

	AlertListener getAlertListener() {
		return alertListener;
	}

	/**
	 * Cancel alerts.
	 */
	public void cancel() {

		finished.set(true);

		lock.lock();
		try {
			availCondition.signalAll();
		} finally {
			lock.unlock();
		}
		// The interrupt breaks the thread out of await; run logs the resulting exception, then
		// sees finished and exits.
		interrupt();
		executor.shutdown();

	}
	@Override
	public void run() {

		Enumeration<Alert> ait;
		while (finished.get() != true) {
			try {

				// wait for task
				if (alertMap.isEmpty()) {
					lock.lock();
					try {
						// checked again under the lock, so that an alert sent since is not waited past
						if (alertMap.isEmpty())
							availCondition.await(60, TimeUnit.SECONDS);
					} finally {
						lock.unlock();
					}
				}

				// The enumeration is weakly consistent: alerts added during the pass may be
				// missed, but they stay in the map, so the next pass skips the wait and sends
				// them.
				for (ait = alertMap.keys(); ait.hasMoreElements();) {

					final Alert alert = ait.nextElement();
					try {

						// submit the alert for notification
						executor.execute(new Runnable() {

							public void run() {
								alertListener.onAlert(alert);
							}
						});

					} catch (Exception ex) {
						logger.log(Level.INFO, "Could not alert task " + alert, ex);
					} finally {
						// remove alert from map
						alertMap.remove(alert);
					}
				}
			} catch (Throwable t) {
				logger.log(Level.WARN, "Exception in notifying ",t);
			}
		}

		logger.log(Level.DEBUG, "AlertHandler shutdown");
	}


}

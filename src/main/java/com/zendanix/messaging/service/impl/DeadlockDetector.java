package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.service.IDeadlockListener;
import com.zendanix.messaging.util.MessagingException;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Detects deadlocks on a JVM
 */
public class DeadlockDetector {
	private static final Logger log = Logger.getLogger(DeadlockDetector.class.getName());

	private ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
	private AlertPublisher alertPublisher;
	private final Set<IDeadlockListener> listeners;
	/**
	 * IDs of threads already reported. The map is never cleared here, so a given thread triggers
	 * handling at most once for the life of this detector.
	 */
	private ConcurrentHashMap<Long, Character> deadlockedThreads;
	private ConnectionManager connectionManager;

	public DeadlockDetector(AlertPublisher alertPublisher) {
		this.alertPublisher = alertPublisher;
		// registration order: the connection pinger drops the deadlocked connection before services rebuild on it
		listeners = new LinkedHashSet<IDeadlockListener>();
		deadlockedThreads = new ConcurrentHashMap<Long, Character>();
	}

	/**
	 * Detects deadlock and notifies registered listeners on the specified
	 * service context
	 * 
	 * @param bindingCtx
	 *            binding context that has experienced a deadlock
	 * @param serviceContext
	 *            the service whose infrastructure has experienced a deadlock
	 * @return <code>true</code> if a deadlock has been detected for the
	 *         specified service context
	 */
	public boolean detectDeadlockOnInfrastructure(BindingContext bindingCtx, ServiceContext serviceContext) {
		// Without a connection manager, no deadlock check is made at all and false is returned.
		if (connectionManager == null) {
			log.error("ConnectionManager has not been set in a deadlock detector");
			return false;
		}
		long[] deadlockedThreads = getDeadlockedThreadIds();
		// The MXBean returns null when no thread is deadlocked. A deadlock is handled only if at
		// least one of its thread IDs has not been seen before.
		if (!(deadlockedThreads != null && cacheThreadId(deadlockedThreads))) {
			log.info("No deadlock found.");
			return false;
		}
		StringBuffer buf = collectDeadlockInfo(deadlockedThreads);
		// Listeners run before the connection alert is raised.
		notifyListeners(bindingCtx);
		connectionManager.alertConnectionStatus(bindingCtx, new ConnectionAlertImpl(
				serviceContext.getServiceName(), MessagingException.S_DEADLOCK_DETECTED, buf.toString(),
				MessagingException.Severity.CRITICAL, "", "", null, System.currentTimeMillis(), 0, 0));
		return true;
	}

	/**
	 * Detects deadlock and notifies registered listeners on the specified
	 * service context
	 * 
	 * @param serviceContext
	 *            the service whose infrastructure has experienced a deadlock
	 * @param destination
	 *            a destination for which a deadlock is detected, only used for
	 *            alert message.
	 * @return <code>true</code> if a deadlock has been detected for the
	 *         specified service context
	 */
	public boolean detectDeadlockOnService(ServiceContext serviceContext, String destination) {
		final long[] deadlockedThreads = getDeadlockedThreadIds();
		if (deadlockedThreads == null || !cacheThreadId(deadlockedThreads)) {
			log.info("No deadlock found.");
			return false;
		}
		StringBuffer buf = collectDeadlockInfo(deadlockedThreads);
		buf.append("Deadlock detected for destination ").append(destination);
		// There is no binding context for a service-level deadlock, so listeners receive null.
		notifyListeners(null);
		alertPublisher.sendAlert(new AlertImpl(serviceContext.getServiceName(),
				MessagingException.S_DEADLOCK_DETECTED, MessagingException.Severity.CRITICAL, buf.toString(), "", "", null,
				System.currentTimeMillis()));
		return true;
	}

	private boolean cacheThreadId(long[] deadlockedThreads) {
		boolean result = false;
		StringBuilder sb = new StringBuilder("[");
		for (long deadlockedThread : deadlockedThreads) {
			sb.append(deadlockedThread).append(" ");
			// putIfAbsent returns null only for a new ID. The loop never stops early, so every ID
			// gets cached even after a new one is found.
			result |= (this.deadlockedThreads.putIfAbsent(deadlockedThread, 'X') == null);
		}
		sb.append("]");
		if(!result) {
			log.info("Deadlock involving following threads has already been processed: " + sb.toString());
		}
		return result;
	}

	/**
	 * Add a deadlockListener that will be notified if a deadlock is detected
	 * 
	 * @param listener
	 *            an instance of the deadlock listener
	 */
	public void addListener(IDeadlockListener listener) {
		log.info("Registering a deadlock listener: " + listener);
		listeners.add(listener);
	}

	/**
	 * Removes a deadlockListener so it will no longer be notified if a deadlock
	 * is detected
	 * 
	 * @param listener
	 *            an instance of the deadlock listener
	 */
	public void removeListener(IDeadlockListener listener) {
		listeners.remove(listener);
	}

	private long[] getDeadlockedThreadIds() {
		log.info("Checking for deadlocked threads");
		// This finds only cycles on object monitors and does not cover ownable synchronizers such
		// as ReentrantLock.
		return threadMXBean.findMonitorDeadlockedThreads();
	}

	private StringBuffer collectDeadlockInfo(long[] deadlockedThreads) {
		ThreadInfo[] threadInfo = new ThreadInfo[deadlockedThreads.length];

		log.error("Deadlock has been detected in " + deadlockedThreads.length + " threads");

		for (int i = 0; i < deadlockedThreads.length; i++) {
			// Integer.MAX_VALUE asks for the full stack depth of each thread.
			threadInfo[i] = threadMXBean.getThreadInfo(deadlockedThreads[i], Integer.MAX_VALUE);

			StringBuffer mesg = new StringBuffer("ID: ");
			mesg.append(deadlockedThreads[i]).append("\tName: ").append(threadInfo[i].getThreadName());
			StackTraceElement[] trace = threadInfo[i].getStackTrace();
			if (trace != null) {
				for (StackTraceElement stackTraceElement : trace) {
					mesg.append("\n").append(stackTraceElement.toString());
				}
			}
			log.error(mesg);
		}

		StringBuffer buf = new StringBuffer("Deadlock has been detected in threads: ");
		for (ThreadInfo info : threadInfo) {
			buf.append(info.getThreadName()).append(", ");
		}
		return buf;
	}

	private void notifyListeners(BindingContext bc) {
		if (log.isDebugEnabled()) {
			log.debug("Notifying listeners about a deadlock on " + bc + " infrastructure");
		}
		for (IDeadlockListener listener : listeners) {
			listener.notify(bc);
		}
	}

	public void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}
}

/*
 * Holds counting load balancers by service name and, once started, calls reset on each of them
 * from a timer thread at a fixed interval. The map is concurrent, so balancers can be registered
 * or removed while the timer iterates. close cancels the timer.
 */
package com.zendanix.messaging.service.impl;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class CountingLoadBalancerRegistry extends TimerTask {
	
	private static final Logger logger = Logger.getLogger(CountingLoadBalancerRegistry.class.getName());

	private Map<String, CountingLoadBalancer> loadBalancers;
	private Timer timer;
	private AtomicBoolean started;
	private long interval;

	public CountingLoadBalancerRegistry(long interval) {
		if (logger.isDebugEnabled()) {
			logger.debug("Creating CountingLoadBalancerRegistry instance");
		}
		loadBalancers = new ConcurrentHashMap<String, CountingLoadBalancer>();
		// A daemon timer, so the sorter thread does not keep the JVM running.
		timer = new Timer("Counting Load Balancer sorter", true);
		started = new AtomicBoolean(false);
		this.interval = interval;
		if (logger.isDebugEnabled()) {
			logger.debug("Got interval: " + this.interval);
		}
	}

	public void registerCountingLoadBalancer(String serviceName, CountingLoadBalancer loadBalancer) {
		logger.info("Registering counting load balancer for " + serviceName);
		// Registering the same service name again replaces the earlier balancer.
		loadBalancers.put(serviceName, loadBalancer);
	}

	public void unRegisterCountingLoadBalancer(String serviceName) {
		logger.info("Un-registering counting load balancer for " + serviceName);
		loadBalancers.remove(serviceName);
	}

	public void startTimer() {
		// Only the first call schedules the task; the first run comes after interval milliseconds
		// and then repeats every interval.
		if (started.compareAndSet(false,true)) {
			logger.info("Scheduling Counting Load Balancer sorter");
			timer.schedule(this, interval, interval);
		} else if (logger.isDebugEnabled()) {
			logger.debug("Counting Load Balancer sorter has already been started");
		}
	}

	public void close() {
		timer.cancel();
		started.set(false);
	}

	Map<String, CountingLoadBalancer> getLoadBalancers() {
		return loadBalancers;
	}

	@Override
	public void run() {
		if (logger.isDebugEnabled()) {
			logger.debug("Counting Load Balancer sorter started");
		}
		for (Map.Entry<String, CountingLoadBalancer> balancerEntry : loadBalancers.entrySet()) {
			// Each balancer decides for itself whether it has had enough retrievals to reset its
			// iterator.
			boolean reset = balancerEntry.getValue().reset();
			if (logger.isDebugEnabled()) {
				logger.debug("Counting load balancer for " + balancerEntry.getKey() + " has "
						+ (reset ? "" : "not ") + "been reset.");
			}
		}

	}
}

/*
 * Abstract producer balancer keyed by string context keys; subclasses fill contextMap through
 * addContext and pick an RTContext per key.
 */
package com.zendanix.messaging.service.impl;

import java.util.concurrent.ConcurrentHashMap;

public abstract  class ContextLoadBalancer implements ProducerLoadBalancer<String> {

	protected ConcurrentHashMap<String, RTContext> contextMap=null;

	public abstract int getBindingCounts();
	
	public abstract RTContext getNextProducer(String contextKey);

	public abstract void addContext(RTContext context);
	
}

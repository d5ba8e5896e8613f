package com.zendanix.messaging.service.impl;

/**
 * ProducerLoadBalancer interface class defines the method for balancing message from one producer to another
 *
 */
public interface ProducerLoadBalancer<T> {
	/** Returns number of bindings */
	public int getBindingCounts();
	/** returns next Producer object used for sending message */
	public RTContext getNextProducer(T index);
}

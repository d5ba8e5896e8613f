package com.zendanix.messaging.service.impl;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class maintains a reference of counting load balancer that holds all of the producers
 * an atomic integer reference used to index the producers in a round robin manner.
 *
 */
class ProducerCountingLoadBalancerFacade implements IProducerLoadBalancerFacade {
	/** Counting Load Balancer object */
	private CountingLoadBalancer countingLoadBalancer  = null;
	/** AtomicInteger to handle concurrent access index */
	private AtomicInteger index;
	
    /**
     * Constructor initializes the Load Balancer
     * 
     * @param countingLoadBalancer CountingLoadBalancer object with all producers
     */
    public ProducerCountingLoadBalancerFacade(CountingLoadBalancer countingLoadBalancer) {
    	if (countingLoadBalancer == null) throw new NullPointerException("Invalid load balanacer");
		this.countingLoadBalancer = countingLoadBalancer;
		// Starts at Integer.MIN_VALUE, not zero. The balancer receives this same AtomicInteger on
		// every call, so all callers share one sequence.
		index = new AtomicInteger(Integer.MIN_VALUE);
	}
    
    /**
     * Used to retrieve the next Producer from the Load Balancer
     * @return next RTContext object 
     */
    public RTContext getNextProducer() {
    	// Index handling is left entirely to the counting balancer; this facade does no stepping
    	// itself.
    	return countingLoadBalancer.getNextProducer(index);
    }
    /**
     * Used to retrieve the number of Producers held by the Load Balancer
     * @return no of producers
     */
    public int getSize() {
    	return countingLoadBalancer.getSize();
    }
}

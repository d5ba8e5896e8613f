package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.util.ModuloIndexer;

/**
 * This class maintains a reference of load balancer holding all the producers and it 
 * supports a modulo indexer and uses it to cycle through the producers one at a time
 *
 */
class ProducerLoadBalancerFacade implements IProducerLoadBalancerFacade {
	/** Node index to produce next index */
	private ModuloIndexer nodeIndex = null;
	/** Load Balancing implementing ProducerLoadBalancer */
	private ProducerLoadBalancer<ModuloIndexer> loadbalancer = null;
	
    /**
     * Constructor initializes the Load Balancer and associated nodeIndex
     * 
     * @param loadbalancer Load Balancer object with all producers
     */
    public ProducerLoadBalancerFacade(ProducerLoadBalancer<ModuloIndexer> loadbalancer) {
    	if (loadbalancer == null) throw new NullPointerException("Invalid load balanacer");
		this.loadbalancer = loadbalancer;
		// The binding count is read once here, so the indexer's range is fixed at construction.
		nodeIndex = new ModuloIndexer(this.loadbalancer.getBindingCounts());
	}
    
    /**
     * Used to retrieve the next producer from the Load Balancer
     * and increment the node index
     * 
     * @return next RTContext object 
     */
    public RTContext getNextProducer() {
    	// Picks with the current index before advancing it, so the first call uses the indexer's
    	// starting position.
    	RTContext rtCtx = loadbalancer.getNextProducer(nodeIndex);
    	nodeIndex.incrementIndex();
    	return rtCtx;
    }
    /**
     * Used to retrieve the no of bindings held by the Load Balancer
     * @return no of bindings
     */
    public int getSize() {
    	return loadbalancer.getBindingCounts();
    }
}

/*
 * Keeps each RTContext that has a producer under the binding id built from its transport id and
 * producer destination. It returns the context for an exact destination key only when that context
 * is available. A repeated binding id keeps the last context added.
 */
package com.zendanix.messaging.service.impl;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RequestContextLoadBalancer extends ContextLoadBalancer{

	final private static Logger logger = Logger.getLogger(RequestContextLoadBalancer.class.getName());
	private ConcurrentHashMap<String, RTContext> contextMap = null; //Key=destination
	
	public RequestContextLoadBalancer(Collection<RTContext> rtContextList) {
		this.contextMap = new ConcurrentHashMap<String, RTContext>();
		for (Iterator<RTContext> it = rtContextList.iterator(); it.hasNext();) {
			addContext(it.next());
		}
		for (String s : this.contextMap.keySet()) {
			logger.log(Level.DEBUG, "RequestContextBalancer - Key="+s+" value="+this.contextMap.get(s));
		}
		logger.log(Level.DEBUG, "Loadbalancer size is " + contextMap.size());
	}
		
	public void addContext(RTContext rtCtx) {
		Producer producer = rtCtx.getProducer();
		if (producer != null) {
			try {
				// Unlike the reply balancer, a null destination is not filtered out here; it is
				// passed straight to createBindingID, and any exception just skips the context.
				contextMap.put(Producer.createBindingID(rtCtx.getBindingContext().getTransportId(), producer.getDestination()),rtCtx);
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception looking up destination "+rtCtx.getProducer().getDestination()+ " on "+rtCtx.getBindingContext());
			}
		}
	}
	
	public int getBindingCounts() {
		// Reports 1 when any context is mapped and 0 otherwise, not the number of entries.
		return this.contextMap.size() > 0 ? 1: 0;
	}

	public RTContext getNextProducer(String destination) {
		if (destination != null) {
			RTContext rtCtx = contextMap.get(destination);
                        // A missing or unavailable context is logged and gives null; a null
                        // destination gives null without logging.
                        if ( (rtCtx != null) && (rtCtx.isAvailable()) )
                            return rtCtx;
                        logger.log(Level.INFO, "Destination RTContext is not available for "+destination);
		} 
		return null;
	}
}

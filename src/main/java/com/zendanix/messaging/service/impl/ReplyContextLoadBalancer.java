/*
 * Maps reply destinations to RTContexts so that a reply goes back through the context its
 * destination names. Each context that has a producer destination is keyed by the binding id built
 * from its transport id and destination. When no transport has more than one such context, each
 * one is also keyed by its bare transport id as a default. getNextProducer does a direct lookup
 * and returns the context only if it reports available, otherwise null.
 */
package com.zendanix.messaging.service.impl;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * LoadBalancer to support the reply destination selection.
 * 
 */
public class ReplyContextLoadBalancer extends ContextLoadBalancer {

    final private static Logger logger = Logger.getLogger(ReplyContextLoadBalancer.class.getName());
    /**
     * Holds binding-id keys and, when defaults apply, bare transport-id keys as well.
     */
    protected ConcurrentHashMap<String, RTContext> contextMap = null; //Key=destination
    /**
     * Fixed at construction as the map size including default entries; later addContext calls do
     * not change it.
     */
    private int bindingCounts = 0;

    public ReplyContextLoadBalancer(Collection<RTContext> rtContextList) {
        this.contextMap = new ConcurrentHashMap<String, RTContext>();
        for (Iterator<RTContext> it = rtContextList.iterator(); it.hasNext();) {
            addContext(it.next());
        }
        // If the multiple destinations are specified on each BindingContext, we don't add default destination for topic.
        // Otherwise we add the one RTContext per BindingContext as the default destination.
        addContextForNoDestination(rtContextList);
        // Counted after the defaults are added. For example, two transports with one destination
        // each give two binding-id entries plus two transport-id entries, so 4 unless keys
        // collide.
        bindingCounts = this.contextMap.size();
        for (String s : this.contextMap.keySet()) {
            logger.log(Level.DEBUG, "ContextBalancer - Key=" + s + " value=" + this.contextMap.get(s));
        }
        logger.log(Level.DEBUG, "Loadbalancer size is " + bindingCounts);
    }

    public void addContext(RTContext rtCtx ) {
        if (rtCtx.getProducer() != null && rtCtx.getProducer().getDestination() != null) {
            try {
                // put replaces an earlier context with the same binding id, so the last one in the
                // list wins; if createBindingID throws, the context is logged and skipped.
                contextMap.put(Producer.createBindingID(rtCtx.getBindingContext().getTransportId(), rtCtx.getProducer().getDestination()), rtCtx);
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception adding destination " + rtCtx.getProducer().getDestination() + " for " + rtCtx.getBindingContext(), e);
            }
        }
    }

    /**
     * If the multiple destinations are specified on each BindingContext, we don't add default destination for topic.
     * Otherwise we add the one RTContext per BindingContext as the default destination.
     */
    private void addContextForNoDestination(Collection<RTContext> rtContextList) {
        Set<String> tempSet = new HashSet<String>();
        boolean isDup = false;
        for (Iterator<RTContext> it = rtContextList.iterator(); it.hasNext();) {
            RTContext rtCtx = it.next();
            if (rtCtx.getProducer() != null && rtCtx.getProducer().getDestination() != null) {
                // HashSet.add returns false for a repeated transport id, meaning that transport
                // has more than one reply destination. With transports A, B, A the third add
                // fails, so no defaults are added for any transport, B included.
                isDup = !tempSet.add(rtCtx.getBindingContext().getTransportId());
                if (isDup) {
                    break;
                }
            }
        }
        if (!isDup) {
            logger.log(Level.INFO, "Detected single reply destination for each infrastructure. Setting it as default.");
            for (Iterator<RTContext> it = rtContextList.iterator(); it.hasNext();) {
                RTContext rtCtx = it.next();
                if (rtCtx.getProducer() != null && rtCtx.getProducer().getDestination() != null) {
                    try {
                        // The default entry is keyed by the bare transport id, so a lookup by
                        // transport id alone finds this context.
                        contextMap.put(rtCtx.getBindingContext().getTransportId(), rtCtx);
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception adding destination " + rtCtx.getProducer().getDestination() + " for " + rtCtx.getBindingContext());
                    }
                }
            }
        } else {
            logger.log(Level.INFO, "Detected multiple reply destinations in each infrastructure. No default reply destination will be used");
        }
    }

    public int getBindingCounts() {
        return bindingCounts;
    }

    public RTContext getNextProducer(String destination) {
        if (destination != null) {
            RTContext rtCtx = contextMap.get(destination);
            // An entry that exists but is unavailable yields null, the same as a missing key; no
            // other context is tried.
            if (rtCtx != null && rtCtx.isAvailable()) {
                return rtCtx;
            }else {
                logger.log(Level.INFO, "Destination RTContext is not available for " + destination);
                return null;
            }
        } else {
            return null;
        }
    }
}

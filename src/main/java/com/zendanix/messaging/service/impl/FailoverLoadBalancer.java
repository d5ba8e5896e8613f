/*
 * Chooses producers with failover. Producer contexts are split into primary and secondary tiers by
 * their failoverType connection property, and each tier gets its own round-robin balancer.
 * Selection stays on one tier until that tier yields nothing. isPrimaryAvailable is the shared
 * state that records which tier the next call tries first.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.util.MessagingException;
import com.zendanix.messaging.util.ModuloIndexer;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Extends the round robin load balancer to provide round robin between primary and secondary end points.
 * Secondary end points are used in the round robin only when the primary end points are down.
 */
public class FailoverLoadBalancer<T> implements ProducerLoadBalancer<ModuloIndexer> {

    private static final Logger logger = Logger.getLogger(FailoverLoadBalancer.class.getName());
    private RoundRobinLoadBalancer<T> primaryLB = null;
    private RoundRobinLoadBalancer<T> secondaryLB = null;
    /**
     * Volatile so that a tier switch made by one thread is seen by the others. The constructor
     * sets it true only when primary contexts exist.
     */
    private volatile boolean isPrimaryAvailable = false;
    /**
     * Counts one tier only: the secondary size overwrites the primary size, and the two are equal
     * whenever both tiers exist.
     */
    private int bindingCounts = 0;

    public FailoverLoadBalancer(Collection<RTContext> rtContextList) throws MessagingException {
        super();

        List<RTContext> primaryList = new LinkedList<RTContext>();
        List<RTContext> secondaryList = new LinkedList<RTContext>();

        for (Iterator<RTContext> it = rtContextList.iterator(); it.hasNext(); ) {
            RTContext rtCtx = it.next();
            // Contexts without a producer are skipped. Enum.valueOf throws for a missing or
            // unknown failoverType, and the switch ignores any enum value other than PRIMARY and
            // SECONDARY.
            if (rtCtx.getProducer() != null) {
                String failoverStr = rtCtx.getBindingContext().getConnectionProperty("failoverType");
                MOMConstants.FailoverType failoverType = MOMConstants.FailoverType.valueOf(failoverStr);
                switch (failoverType) {
                    case PRIMARY:
                        //init primary list
                        primaryList.add(rtCtx);
                        break;
                    case SECONDARY:
                        //init secondary list
                        secondaryList.add(rtCtx);
                        break;
                }
            }
        }

        if (primaryList.size() == 0 && secondaryList.size() == 0) {
            throw new MessagingException(MessagingException.S_INVALID_SERVICE_DETAILS, MessagingException.Severity.CRITICAL, "Missing primary and secondary infrastuctures in failover loadbalancer");
        }

        // Tiers must be the same size when both exist: 2 primaries with 3 secondaries is rejected,
        // while 2 primaries with no secondaries is allowed.
        if (primaryList.size() > 0 && secondaryList.size() > 0 && secondaryList.size() != primaryList.size()) {
            throw new MessagingException(MessagingException.S_INVALID_SERVICE_DETAILS, MessagingException.Severity.CRITICAL, "The number of secondary infrastructures should match the primary infrastructures");
        }

        if (primaryList.size() > 0) {
            primaryLB = new RoundRobinLoadBalancer<T>(primaryList);
            isPrimaryAvailable = true;
            bindingCounts = primaryList.size();
        }
        if (secondaryList.size() > 0) {
            secondaryLB = new RoundRobinLoadBalancer<T>(secondaryList);
            bindingCounts = secondaryList.size();
        }
    }

    @Override
    public int getBindingCounts() {
        return bindingCounts;
    }

    @Override
    public RTContext getNextProducer(ModuloIndexer nodeIndex) {
        RTContext rtCtx = null;
        if (this.isPrimaryAvailable && primaryLB != null) {
            rtCtx = this.primaryLB.getNextProducer(nodeIndex);
        }

        // A null from the primary tier moves selection to the secondary tier, which stays in use
        // on later calls until it also returns null.
        if (rtCtx == null && secondaryLB != null) {
            isPrimaryAvailable = false;
            rtCtx = this.secondaryLB.getNextProducer(nodeIndex);
        }

        // Nothing was found on the tiers tried, so the caller gets null now and the next call
        // starts with the primary tier again.
        if (rtCtx == null) {
            //Attempt primary in the next call
            isPrimaryAvailable = true;
        }
        return rtCtx;
    }

}

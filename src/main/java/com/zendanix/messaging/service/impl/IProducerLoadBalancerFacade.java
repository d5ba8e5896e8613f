/*
 * Exposes a no-argument next-producer selection and a size count.
 */
package com.zendanix.messaging.service.impl;

public interface IProducerLoadBalancerFacade {
    public RTContext getNextProducer();
    public int getSize();
}

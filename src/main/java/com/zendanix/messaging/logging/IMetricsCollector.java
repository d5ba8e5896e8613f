package com.zendanix.messaging.logging;

import com.zendanix.messaging.config.MOMConstants;

/**
 * Defines an interface for a class which may implement metrics collection for the MOM API.
 * <p>
 * Class instances should be thread safe. In other words, methods of an implementation of this interface should
 * be thread safe.
 * 
 */
public interface IMetricsCollector {
    /**
     * Close metrics collector. 
     */
    public void close();

    /**
     * Update metrics collector with call results
     */
    @Deprecated
    public void updateCount(String endPoint, String serviceName, MOMConstants.Role role, String methodName);
    
    /**
     * Update metrics collector with call results
     */
    public void updateCountWithKey(String endPoint, String serviceName, MOMConstants.Role role, String methodName, String key);

    /**
     * Records an unavailable service for the service built from endPoint, serviceName and
     * methodName.
     */
    public void serviceUnavailable(String endPoint, String serviceName, MOMConstants.Role role, String methodName);

    public void updateCommunicationError(String endPoint, String serviceName, MOMConstants.Role role, String methodName);
    
    public void updateOtherError(String endPoint, String serviceName, MOMConstants.Role role, String methodName);

    public void updateTimeout(String endPoint, String serviceName, MOMConstants.Role role, String methodName);

    /**
     * Records value under key; unlike the count methods it passes a caller-supplied amount instead
     * of 1.
     */
    public void updateKeyItem(String endPoint, String serviceName, MOMConstants.Role role, String methodName,
            String key, long value);

    /**
     * The returned object is an opaque token and may be null. Pass it unchanged as txRecord to
     * postSendTransaction.
     */
    public Object preSendTransaction(String endPoint, String serviceName, MOMConstants.Role role, String methodName, int messageSize);

    public void postSendTransaction(String endPoint, String serviceName, MOMConstants.Role role, String methodName, int messageSize, Object txRecord);

    /**
     * The token goes to postReceiveTransaction.
     */
    public Object preReceiveTransaction(String endPoint, String serviceName, MOMConstants.Role role, String methodName, int messageSize);

    public void postReceiveTransaction(String endPoint, String serviceName, MOMConstants.Role role, String methodName, int messageSize, Object txRecord);

    /**
     * The token goes to postTransaction. Implementations must stay thread safe, because calls may
     * arrive from any thread.
     */
    public Object preTransaction(String endPoint, String serviceName, MOMConstants.Role role, String methodName, int messageSize);

    public void postTransaction(String endPoint, String serviceName, MOMConstants.Role role, String methodName, int messageSize, Object txRecord);

    /**
     * Returns true if message collector implements close method. 
     */
    public boolean isCloseSupported();
}

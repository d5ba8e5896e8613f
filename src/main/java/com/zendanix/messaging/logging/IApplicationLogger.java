package com.zendanix.messaging.logging;

import com.zendanix.messaging.config.MOMConstants;

/**
 * Defines an interface for a class which may implement <em>Discrete Events Logging</em> functionality for the MOM API.
 * <p>
 * Class instances should be thread safe. In other words, methods of an implementation of this interface should
 * be thread safe.
 * 
 */
public interface IApplicationLogger {
    /**
     * Called to post a single event.
     */
    public void notifyEvent(String endPoint, String serviceName, MOMConstants.Role role, String methodName, 
            String eventMessage, int eventSeverity);
    
    /**
     * Called by MOM to post a multi-part event (i.e. an event comprising three distinct times).
     */
    public void notifyEvent(String endPoint, String serviceName, MOMConstants.Role role, String methodName, 
            String apiSendTime, String brokerSendTime, String apiReceiveTime, int eventSeverity);
    
    /**
     * Close application logger. 
     */
    public void close();

    /**
     * Returns true if application logger implements close method. 
     */
    public boolean isCloseSupported();
}

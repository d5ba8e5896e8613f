package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.util.MessagingException;

/**
 * Management bean interface for {@link RTContext}
 */
public interface RTContextMBean {

    /**
     * Stops the consumer listener 
     */
    public void stopListener() throws MessagingException;

    /** 
     * Starts the consumer listener
     */
    public void startListener() throws MessagingException;

}

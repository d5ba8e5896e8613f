/*
 * Connection alert that adds the last successful and unsuccessful connection times to the base
 * alert details and appends them to the string form. equals and hashCode come from AlertImpl, so
 * these times do not affect whether two alerts count as the same.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.service.alert.ConnectionAlert;
import com.zendanix.messaging.util.MessagingException;

/**
 * Implementation of connection alert.
 */
public class ConnectionAlertImpl extends AlertImpl implements ConnectionAlert
{
    private long lastSuccessful;
    private long lastUnSuccessful;

    public ConnectionAlertImpl(
    		String service,
    		int momErrorCode,
            String momErrorMessage,
            MessagingException.Severity severity,
            String serverErrorCode,
            String serverErrorMessage, 
            Throwable serverException,
            long timeStamp,
            long lastSuccessful, 
            long lastUnSuccessful)
    {
    	// Fills the inherited protected fields directly after the empty constructor; the
    	// parameters put the error message before severity, unlike AlertImpl's constructor.
    	super();
    	this.serviceName = service;
    	this.momReasonCode = momErrorCode;
    	this.momErrorMessage = momErrorMessage;
    	this.severity = severity;
    	this.serverReasonCode = serverErrorCode;
    	this.serverErrorMessage = serverErrorMessage;
    	this.serverException = serverException;
    	this.eventTimeStamp = timeStamp;
        this.lastSuccessful = lastSuccessful;
        this.lastUnSuccessful = lastUnSuccessful;
    }

    public long getLastSuccessful()
    {
        return lastSuccessful;
    }
    public long getLastUnSuccessful()
    {
        return lastUnSuccessful;
    }

    public String toString()
    {
        StringBuilder str = new StringBuilder();
        str.append(super.toString());
        str.append(";lastSuccessful=").append(lastSuccessful);
        str.append(";lastUnSuccessful=").append(lastUnSuccessful);
        return str.toString();
    }
}

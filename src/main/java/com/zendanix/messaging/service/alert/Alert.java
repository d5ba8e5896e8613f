package com.zendanix.messaging.service.alert;

import com.zendanix.messaging.util.MessagingException;

/**
 * Exception alert on connection or thread pool
 */
public interface Alert {
	
	/**
	 * Service name
	 * @return the serviceName.
	 */
	public String getServiceName();

	/**
	 * MOM internal reason code
	 * @return the momReasonCode.
	 */	
	public int getMomReasonCode();

	/**
	 * Severity
	 * @return the severity.
	 */		
	public MessagingException.Severity getSeverity();

	/**
	 * Error message
	 * @return the momErrorMessage.
	 */	
	public String getMomErrorMessage();

	/**
	 * Underlying reason code, that caused the exception
	 * @return the serverReasonCode.
	 */	
	public String getServerReasonCode();

	/**
	 * Underlying error message, that caused the exception
	 * @return the serverErrorMessage.
	 */	
	public String getServerErrorMessage();

	/**
	 * Time of the event. Time can be set to System.currentTimeMillis.
	 * @return the eventTimeStamp.
	 */	
	public long getEventTimeStamp();

	/**
	 * Underlying exception, that caused the alert
	 * @return the serverException
	 */
	public Throwable getServerException();
	
	
}

/*
 * Holds the details of one alert, from service name and reason codes to the underlying exception
 * and event time. Identity rests only on service name, MOM reason code and MOM error message, so
 * alerts that differ only in severity, server details or timestamp are equal and share one slot in
 * the alert handler's map.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.service.alert.Alert;
import com.zendanix.messaging.util.MessagingException;

/**
 * Alert implementation
 */
class AlertImpl implements Alert, Cloneable {

	
	protected String serviceName;
	protected MessagingException.Severity severity;
	protected int momReasonCode;
	protected String momErrorMessage;

	protected String serverReasonCode;
	protected String serverErrorMessage;
	protected Throwable serverException;

	protected long eventTimeStamp;
	
	protected long lastSuccessful;
	protected long lastUnSuccessful;
	
	AlertImpl(String service,int momReasonCode, MessagingException.Severity severity, String momErrorMessage,
            String serverReasonCode, String serverErrorMessage,Throwable serverException,long eventTimeStamp) {


		this.serviceName = service;
		this.severity = severity;
		this.momReasonCode = momReasonCode;
		this.momErrorMessage = momErrorMessage;
		this.serverReasonCode = serverReasonCode;
		this.serverErrorMessage = serverErrorMessage;
		this.serverException = serverException;
		this.eventTimeStamp = eventTimeStamp;
		
}
	/**
	 * Leaves every field at its default, for subclasses that assign the protected fields
	 * themselves.
	 */
	AlertImpl(){
	}
	
	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public int getMomReasonCode() {
		return momReasonCode;
	}

	public MessagingException.Severity getSeverity() {
		return severity;
	}

	public String getMomErrorMessage() {
		return momErrorMessage;
	}

	public String getServerReasonCode() {
		return serverReasonCode;
	}

	public String getServerErrorMessage() {
		return serverErrorMessage;
	}

	public Throwable getServerException() {
		return serverException;
	}

	public long getEventTimeStamp() {
		return eventTimeStamp;
	}


	public boolean equals(Object other) {

		if (other == this) {
			return true;
		}

		if (!(other instanceof AlertImpl)) {
			return false;
		}

		AlertImpl alert = (AlertImpl) other;
		
		return ((this.momErrorMessage == null ? alert.momErrorMessage == null : this.momErrorMessage.equals(alert.momErrorMessage)) && this.momReasonCode == alert.momReasonCode
				&& (this.serviceName == null ? alert.serviceName == null : this.serviceName.equals(alert.serviceName)));
	}

	/**
	 * Object.clone makes a shallow copy, so the copy shares the same strings and exception; as the
	 * class implements Cloneable the catch is not reached.
	 */
	@Override
	protected AlertImpl clone() {
		try {
			return (AlertImpl) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
	

	
	public int hashCode(){
		
		// based on the two fields compared in equals
		int hash = 1;
		// Equal alerts share message and code, so the product matches equals even though
		// serviceName is left out. Example: a message hash of 7 and code 3 give 21, while any
		// alert with code 0 hashes to 0; large products wrap around in int.
		hash *= (null == momErrorMessage) ? 1 : momErrorMessage.hashCode();
		hash *= momReasonCode;
		
        return hash;
	}
	
	

	/**
	 * This function builds a complete string representation of this
	 * alert.
	 *
	 * @return The string representation of this alert.
	 **/
	public String toString() { 

		// serverException, lastSuccessful and lastUnSuccessful are not part of this string.
		StringBuilder str = new StringBuilder();
		
		str.append("serviceName=").append(serviceName);
		str.append(";severity=").append(severity);
		str.append(";momReasonCode=").append(momReasonCode);
		str.append(";momErrorMessage=").append(momErrorMessage);
		str.append(";serverReasonCode=").append(serverReasonCode);
		str.append(";serverErrorMessage=").append(serverErrorMessage);
		str.append(";eventTimeStamp=").append(eventTimeStamp);
		
		return str.toString();
	}
}

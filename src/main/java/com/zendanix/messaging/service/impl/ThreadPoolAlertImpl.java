/*
 * Alert that carries a thread pool's minimum, maximum and current values alongside the alert
 * fields it inherits. The constructor sets the service, severity, momReasonCode, momErrorMessage
 * and timestamp; the server reason code, server message, server exception and the last
 * success/failure times are not set here and are returned as inherited. Equality and hashing use
 * only momReasonCode and momErrorMessage, so alerts for different services or pool readings
 * compare equal.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.service.alert.ThreadPoolAlert;
import com.zendanix.messaging.util.MessagingException;

class ThreadPoolAlertImpl extends AlertImpl implements ThreadPoolAlert {

	/**
	 * Pool bounds and current reading, set only by the constructor; this class has no setters for
	 * them.
	 */
	protected int minValue, maxValue, currentValue;

	ThreadPoolAlertImpl(String service, int momReasonCode,
			String momErrorMessage, MessagingException.Severity severity, long eventTimeStamp,
			int minValue, int maxValue, int currentValue) {
		this.serviceName = service;
		this.severity = severity;
		this.momReasonCode = momReasonCode;
		this.momErrorMessage = momErrorMessage;
		this.eventTimeStamp = eventTimeStamp;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.currentValue = currentValue;
	}

	@Override
	public String getServiceName() {
		return serviceName;
	}

	@Override
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	@Override
	public int getMomReasonCode() {
		return momReasonCode;
	}

	@Override
	public MessagingException.Severity getSeverity() {
		return severity;
	}

	@Override
	public String getMomErrorMessage() {
		return momErrorMessage;
	}

	@Override
	public String getServerReasonCode() {
		return serverReasonCode;
	}

	@Override
	public String getServerErrorMessage() {
		return serverErrorMessage;
	}

	@Override
	public Throwable getServerException() {
		return serverException;
	}

	@Override
	public long getEventTimeStamp() {
		return eventTimeStamp;
	}

	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public int getCurrentValue() {
		return currentValue;
	}

	public long getLastSuccessful() {
		return lastSuccessful;
	}

	public long getLastUnSuccessful() {
		return lastUnSuccessful;
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof ThreadPoolAlertImpl))
			return false;
		ThreadPoolAlertImpl rhs = (ThreadPoolAlertImpl) o;
		// Two null messages count as equal; severity, service name and pool values are ignored.
		return ((this.momErrorMessage == null ? rhs.momErrorMessage == null : this.momErrorMessage.equals(rhs.momErrorMessage)) && (this.momReasonCode == rhs.momReasonCode));
	}

	@Override
	public int hashCode() {
		int hash = 1;
		// Consistent with equals. Example: message "x" (hash 120) and reason code 5 give 1*120*5 =
		// 600; a reason code of 0 gives 0 whatever the message.
		hash *= null == momErrorMessage ? 1 : momErrorMessage.hashCode();
		hash *= momReasonCode;
		return hash;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		// The parent's text comes first, then the three pool values.
		str.append(super.toString());
		str.append(";minValue=").append(minValue);
		str.append(";maxValue=").append(maxValue);
		str.append(";currentValue=").append(currentValue);
		return str.toString();
	}
}

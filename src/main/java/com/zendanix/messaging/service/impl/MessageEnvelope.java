package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.util.Expirable;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.Delayed;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;

/**
 * The wrapper for all Request/response Messages. It holds the following info
 * <ul>
 * <li>Request Message - messageId, request Message exchangePattern</li>
 * <li>Response Message - The user code fills in the SyncCallback on receiving
 * the Response. It holds the response message</li>
 * <li>Other details like the Expiration time for cache cleanup</li>
 * </ul>
 */
public class MessageEnvelope implements Expirable {
	private MessageContextImpl messageContext;
	private String transportId;
	private LinkedHashMap<String, Object> rppcHeaders = null;
	
	private Exchanger<MessageEnvelope> exchanger = null;
	/**
	 * Absolute time in epoch milliseconds, since getDelay subtracts System.currentTimeMillis()
	 * from it.
	 */
	private long messageExpiration;
	private String key;
	private long timeout;
	/**
	 * Volatile so that a value written by one thread is seen by others without locking.
	 */
	private volatile boolean isSendTransformComplete = false;

	/**
	 * Creates an envelope for the given MessageContext
	 */
	public MessageEnvelope(MessageContextImpl messageContext) {
		if (messageContext == null) {
			throw new IllegalArgumentException("Invalid MessageContext");
		}
		this.messageContext = messageContext;
	}
	
	/**
	 * The message context is copied through its own copy constructor. The exchanger and RPPC
	 * header map are shared with msgEnvelope, not copied.
	 */
	public MessageEnvelope(MessageEnvelope msgEnvelope, boolean copyMessageData) {
		this.exchanger = msgEnvelope.getExchanger();
		isSendTransformComplete = msgEnvelope.isSendTransformComplete;
		key = msgEnvelope.getKey();
		this.messageContext = new MessageContextImpl(msgEnvelope.getMessageContext(), 
				copyMessageData);
		this.messageExpiration = msgEnvelope.getExpiration();
		this.rppcHeaders = msgEnvelope.getRppcHeaders();
		this.timeout = msgEnvelope.getTimeout();
		this.transportId = msgEnvelope.transportId;
	}

	/**
	 * Gets the MessageContext
	 * 
	 * @return MessageContext
	 */
	public MessageContextImpl getMessageContext() {
		return messageContext;
	}

	/**
	 * Sets the MessageContext
	 * 
	 * @param messageContext
	 *            MessageContext
	 */
	public void setMessageContext(MessageContextImpl messageContext) {
		this.messageContext = messageContext;
	}

	/**
	 * Gets the RPPC headers for the request / response
	 * @return LinkedHashMap<String, Object>
	 */
	public LinkedHashMap<String, Object> getRppcHeaders() {
		return rppcHeaders;
	}

	public void setRppcHeaders(LinkedHashMap<String, Object> rppcHeaders) {
		this.rppcHeaders = rppcHeaders;
	}
	/**
	 * Gets the Exchanger which is used to retrieve the Response Message
	 */
	public Exchanger<MessageEnvelope> getExchanger() {
		return exchanger;
	}

	/**
	 * Sets the Exchanger which is used to retrieve the Response Message
	 */
	public void setExchanger(Exchanger<MessageEnvelope> exchanger) {
		this.exchanger = exchanger;
	}

	/**
	 * Gets the Expiration of this request.
	 * 
	 * @return long
	 */
	public long getExpiration() {
		return messageExpiration;
	}

	/**
	 * Sets the Expiration of this request
	 * 
	 * @param messageExpiration
	 *            long
	 */
	public void setExpiration(long messageExpiration) {
		this.messageExpiration = messageExpiration;
	}

	/**
	 * Implements the comparison logic for ordering of MessageEnvelope in
	 * DelayQueue. The Order is ensured by the messageExpiration value.
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Delayed d) {
		long thisExpiration = this.messageExpiration;
		// Assumes every Delayed compared against is a MessageEnvelope; any other type raises
		// ClassCastException.
		long otherExpiration = ((MessageEnvelope) d).messageExpiration;
		int returnValue;
		// Ordering uses only the expiration. Equal expirations give 0 whatever the keys, while
		// equals also requires matching keys.
		if (thisExpiration < otherExpiration) {
			returnValue = -1;
		} else if (thisExpiration > otherExpiration) {
			returnValue = 1;
		} else {
			returnValue = 0;
		}
		return returnValue;
	}

	/**
	 * Two envelopes are equal when their expiration and key match.
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof MessageEnvelope)) return false;
		MessageEnvelope otherEnv = (MessageEnvelope) other;
		return (otherEnv.messageExpiration == this.messageExpiration && Objects.equals(otherEnv
				.getKey(), this.getKey()));
	}

	/**
	 * @see java.util.concurrent.Delayed#getDelay(java.util.concurrent.TimeUnit)
	 */
	public long getDelay(TimeUnit unit) {
		// Negative once the expiration has passed. Example: expiring 1,500 ms from now,
		// getDelay(SECONDS) gives 1, because convert truncates.
		long delay = messageExpiration - System.currentTimeMillis();
		return unit.convert(delay, TimeUnit.MILLISECONDS);
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public boolean isSendTransformComplete() {
		return isSendTransformComplete;
	}

	public void setSendTransformComplete(boolean isSendTransformComplete) {
		this.isSendTransformComplete = isSendTransformComplete;
	}

}

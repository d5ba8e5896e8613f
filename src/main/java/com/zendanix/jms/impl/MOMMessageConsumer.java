/*
 * Passes every MessageConsumer call straight to the provider consumer it wraps, adding no state or
 * behaviour of its own.
 */
package com.zendanix.jms.impl;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

/**
 * Wrapper around a JMS MessageConsumer.
 */
public class MOMMessageConsumer implements MessageConsumer {

	/**
	 * The provider consumer; received messages and listener callbacks come from it unwrapped.
	 */
	private MessageConsumer messageConsumer;

	/**
	 * Constructor for the class
	 * 
	 * @param consumer - the JMS message consumer
	 */
	MOMMessageConsumer(MessageConsumer consumer) {
		// Package-private, so only code in this package wraps consumers; MOMSession does so for
		// its plain, shared and durable consumers.
		this.messageConsumer = consumer;
	}

	public String getMessageSelector() throws JMSException {
		return messageConsumer.getMessageSelector();
	}

	public MessageListener getMessageListener() throws JMSException {
		return messageConsumer.getMessageListener();
	}

	public void setMessageListener(MessageListener listener)
			throws JMSException {
		messageConsumer.setMessageListener(listener);
	}

	public Message receive() throws JMSException {
		return messageConsumer.receive();
	}

	public Message receive(long timeout) throws JMSException {
		return messageConsumer.receive(timeout);
	}

	public Message receiveNoWait() throws JMSException {
		return messageConsumer.receiveNoWait();
	}

	public void close() throws JMSException {
		messageConsumer.close();
	}

}

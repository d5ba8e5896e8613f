/*
 * Describes a JMS consumer endpoint: it owns a MessageConsumer with its destination, selector,
 * schema and role, plus its listener, which can be started, stopped, recovered and closed.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.config.ServiceSchema;
import com.zendanix.messaging.util.MessagingException;

import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

public interface Consumer {
	String getDestination();
	MessageConsumer getConsumer();
	void setMessageListener(MessageListener listener);
	MessageListener getMessageListener();
	void startListener() throws MessagingException;
	void stopListener() throws MessagingException;
	boolean close() throws MessagingException;
	void recoverSession() throws MessagingException;
	/**
	 * Builds the MessageConsumer on the given binding context for the named request queue.
	 */
	MessageConsumer createConsumer(BindingContext bindingContext, String requestQueue) throws MessagingException;
	/**
	 * Sets up the consumer's resources on the given binding context.
	 */
	void createResources(BindingContext bindingContext) throws MessagingException;
	String getMessageSelector();
	ServiceSchema getServiceSchema();
	MOMConstants.Role getRole();
}

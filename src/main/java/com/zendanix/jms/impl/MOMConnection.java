/*
 * Wraps a provider connection so that sessions made through it come back as MOMSession or
 * MOMTopicSession wrappers, while every other call, including connection consumer creation, goes
 * straight to the provider connection. The server session pool reads the wrapped connection
 * through getProviderConnection, so the sessions it pools are provider sessions, not wrappers.
 */
package com.zendanix.jms.impl;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * Wrapper around a JMS Connection that hands out MOM session wrappers.
 */
public class MOMConnection implements TopicConnection {

	/**
	 * The provider connection every method delegates to; only the constructor assigns it.
	 */
	private Connection connection;

	/**
	 * Constructor for the class
	 * 
	 * @param connection - the provider's JMS connection
	 */
	public MOMConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Get the provider's connection underneath this wrapper
	 * 
	 * @return javax.jms.Connection - the provider's connection
	 */
	public Connection getProviderConnection() {
		// Returns the wrapped object itself, so starting, stopping or closing it affects this
		// wrapper as well.
		return connection;
	}

	/**
	 * The provider creates the session and only the returned object is wrapped, so transacted and
	 * acknowledgeMode reach the provider unchanged.
	 */
	public Session createSession(boolean transacted, int acknowledgeMode)
			throws JMSException {
		return new MOMSession(connection.createSession(transacted,
				acknowledgeMode));
	}

	/**
	 * The JMS 2.0 session methods wrap their results in MOMSession the same way.
	 */
	public Session createSession(int sessionMode) throws JMSException {
		return new MOMSession(connection.createSession(sessionMode));
	}

	public Session createSession() throws JMSException {
		return new MOMSession(connection.createSession());
	}

	/**
	 * This will create a MOMTopicSession on the provider's TopicConnection
	 * 
	 * @return MOMTopicSession - this class is a wrapper around JMS
	 *         TopicSession
	 * 
	 * @throws JMSException
	 */
	public TopicSession createTopicSession(boolean transacted,
			int acknowledgeMode) throws JMSException {
		// The cast needs the provider connection to be a TopicConnection; otherwise it throws
		// ClassCastException before any session is created.
		return new MOMTopicSession(((TopicConnection) connection)
				.createTopicSession(transacted, acknowledgeMode));
	}

	public String getClientID() throws JMSException {
		return connection.getClientID();
	}

	public void setClientID(String clientID) throws JMSException {
		connection.setClientID(clientID);
	}

	public ConnectionMetaData getMetaData() throws JMSException {
		return connection.getMetaData();
	}

	public ExceptionListener getExceptionListener() throws JMSException {
		return connection.getExceptionListener();
	}

	public void setExceptionListener(ExceptionListener listener)
			throws JMSException {
		connection.setExceptionListener(listener);
	}

	/**
	 * Lifecycle calls go to the provider connection, which owns every session created through this
	 * wrapper.
	 */
	public void start() throws JMSException {
		connection.start();
	}

	public void stop() throws JMSException {
		connection.stop();
	}

	public void close() throws JMSException {
		connection.close();
	}

	/**
	 * The pool is passed on unchanged, so the provider's connection consumer asks it for server
	 * sessions; a MOMServerSessionPool supplies provider sessions made on the connection it
	 * unwraps.
	 */
	public ConnectionConsumer createConnectionConsumer(
			Destination destination, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages)
			throws JMSException {
		return connection.createConnectionConsumer(destination,
				messageSelector, sessionPool, maxMessages);
	}

	public ConnectionConsumer createConnectionConsumer(Topic topic,
			String messageSelector, ServerSessionPool sessionPool,
			int maxMessages) throws JMSException {
		// Like createTopicSession, this cast requires the provider connection to be a
		// TopicConnection.
		return ((TopicConnection) connection).createConnectionConsumer(topic,
				messageSelector, sessionPool, maxMessages);
	}

	public ConnectionConsumer createSharedConnectionConsumer(Topic topic,
			String subscriptionName, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages)
			throws JMSException {
		return connection.createSharedConnectionConsumer(topic,
				subscriptionName, messageSelector, sessionPool, maxMessages);
	}

	public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
			String subscriptionName, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages)
			throws JMSException {
		return connection.createDurableConnectionConsumer(topic,
				subscriptionName, messageSelector, sessionPool, maxMessages);
	}

	public ConnectionConsumer createSharedDurableConnectionConsumer(
			Topic topic, String subscriptionName, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages)
			throws JMSException {
		return connection.createSharedDurableConnectionConsumer(topic,
				subscriptionName, messageSelector, sessionPool, maxMessages);
	}

}

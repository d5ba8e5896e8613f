/*
 * Wraps a provider session and forwards each call to it. Consumers come back as MOMMessageConsumer
 * wrappers and durable subscribers as MOMTopicSubscriber wrappers, while messages, producers,
 * browsers, destinations and temporary destinations are returned as the provider made them. The
 * session holds no state beyond the provider session, so commit, rollback, recover and close act
 * directly on that session.
 */
package com.zendanix.jms.impl;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * Wrapper around a JMS Session that hands out MOM consumer wrappers.
 * Destinations, messages and producers are the provider's own objects.
 */
public class MOMSession implements Session {

	/**
	 * The provider session; every factory call is made on it, so the objects it creates belong to
	 * the provider session.
	 */
	private Session session;

	/**
	 * Constructor for the class
	 * 
	 * @param session - the JMS session
	 */
	MOMSession(Session session) {
		// Package-private: MOMConnection creates these from sessions the provider connection made.
		this.session = session;
	}

	/**
	 * Messages are returned unwrapped, so a message made here is the same object the provider's
	 * producers and consumers handle.
	 */
	public BytesMessage createBytesMessage() throws JMSException {
		return session.createBytesMessage();
	}

	public MapMessage createMapMessage() throws JMSException {
		return session.createMapMessage();
	}

	public Message createMessage() throws JMSException {
		return session.createMessage();
	}

	public ObjectMessage createObjectMessage() throws JMSException {
		return session.createObjectMessage();
	}

	public ObjectMessage createObjectMessage(Serializable object)
			throws JMSException {
		return session.createObjectMessage(object);
	}

	public StreamMessage createStreamMessage() throws JMSException {
		return session.createStreamMessage();
	}

	public TextMessage createTextMessage() throws JMSException {
		return session.createTextMessage();
	}

	public TextMessage createTextMessage(String text) throws JMSException {
		return session.createTextMessage(text);
	}

	/**
	 * Transaction and acknowledge modes are read from the provider session rather than stored
	 * here.
	 */
	public boolean getTransacted() throws JMSException {
		return session.getTransacted();
	}

	public int getAcknowledgeMode() throws JMSException {
		return session.getAcknowledgeMode();
	}

	/**
	 * Commit and rollback act on the provider session's transaction, which covers sends and
	 * receives made through these wrappers, since they all use this session's objects.
	 */
	public void commit() throws JMSException {
		session.commit();
	}

	public void rollback() throws JMSException {
		session.rollback();
	}

	public void close() throws JMSException {
		session.close();
	}

	public void recover() throws JMSException {
		session.recover();
	}

	public MessageListener getMessageListener() throws JMSException {
		return session.getMessageListener();
	}

	public void setMessageListener(MessageListener listener)
			throws JMSException {
		session.setMessageListener(listener);
	}

	/**
	 * Lets the provider session deliver the messages a connection consumer gave it to the listener
	 * set through setMessageListener, as the Application Server Facilities expect.
	 */
	public void run() {
		session.run();
	}

	/**
	 * Producers are not wrapped, unlike consumers, so sends go directly to the provider producer.
	 */
	public MessageProducer createProducer(Destination destination)
			throws JMSException {
		return session.createProducer(destination);
	}

	/**
	 * Each consumer variant wraps the provider's consumer in a MOMMessageConsumer, so callers hold
	 * the wrapper rather than the provider consumer.
	 */
	public MessageConsumer createConsumer(Destination destination)
			throws JMSException {
		return new MOMMessageConsumer(session.createConsumer(destination));
	}

	public MessageConsumer createConsumer(Destination destination,
			String messageSelector) throws JMSException {
		return new MOMMessageConsumer(session.createConsumer(destination,
				messageSelector));
	}

	public MessageConsumer createConsumer(Destination destination,
			String messageSelector, boolean noLocal) throws JMSException {
		return new MOMMessageConsumer(session.createConsumer(destination,
				messageSelector, noLocal));
	}

	/**
	 * Shared consumers are wrapped the same way; the subscription name goes to the provider
	 * unchanged.
	 */
	public MessageConsumer createSharedConsumer(Topic topic,
			String sharedSubscriptionName) throws JMSException {
		return new MOMMessageConsumer(session.createSharedConsumer(topic,
				sharedSubscriptionName));
	}

	public MessageConsumer createSharedConsumer(Topic topic,
			String sharedSubscriptionName, String messageSelector)
			throws JMSException {
		return new MOMMessageConsumer(session.createSharedConsumer(topic,
				sharedSubscriptionName, messageSelector));
	}

	public Queue createQueue(String queueName) throws JMSException {
		return session.createQueue(queueName);
	}

	public Topic createTopic(String topicName) throws JMSException {
		return session.createTopic(topicName);
	}

	/**
	 * Durable subscribers use the TopicSubscriber wrapper instead, since the interface demands a
	 * TopicSubscriber return type.
	 */
	public TopicSubscriber createDurableSubscriber(Topic topic, String name)
			throws JMSException {
		return new MOMTopicSubscriber(session.createDurableSubscriber(topic,
				name));
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name,
			String messageSelector, boolean noLocal) throws JMSException {
		return new MOMTopicSubscriber(session.createDurableSubscriber(topic,
				name, messageSelector, noLocal));
	}

	/**
	 * The JMS 2.0 durable and shared durable consumers return MessageConsumer, so they get the
	 * plain consumer wrapper.
	 */
	public MessageConsumer createDurableConsumer(Topic topic, String name)
			throws JMSException {
		return new MOMMessageConsumer(session.createDurableConsumer(topic,
				name));
	}

	public MessageConsumer createDurableConsumer(Topic topic, String name,
			String messageSelector, boolean noLocal) throws JMSException {
		return new MOMMessageConsumer(session.createDurableConsumer(topic,
				name, messageSelector, noLocal));
	}

	public MessageConsumer createSharedDurableConsumer(Topic topic,
			String name) throws JMSException {
		return new MOMMessageConsumer(session.createSharedDurableConsumer(
				topic, name));
	}

	public MessageConsumer createSharedDurableConsumer(Topic topic,
			String name, String messageSelector) throws JMSException {
		return new MOMMessageConsumer(session.createSharedDurableConsumer(
				topic, name, messageSelector));
	}

	/**
	 * Browsers and temporary destinations come back unwrapped, like producers.
	 */
	public QueueBrowser createBrowser(Queue queue) throws JMSException {
		return session.createBrowser(queue);
	}

	public QueueBrowser createBrowser(Queue queue, String messageSelector)
			throws JMSException {
		return session.createBrowser(queue, messageSelector);
	}

	public TemporaryQueue createTemporaryQueue() throws JMSException {
		return session.createTemporaryQueue();
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException {
		return session.createTemporaryTopic();
	}

	/**
	 * Unsubscribing goes to the provider session, which removes the durable subscription of that
	 * name.
	 */
	public void unsubscribe(String name) throws JMSException {
		session.unsubscribe(name);
	}

}

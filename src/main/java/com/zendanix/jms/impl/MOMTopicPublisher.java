/*
 * Wraps a provider TopicPublisher and forwards every publish, send and property call to it
 * unchanged, keeping no state of its own. Defaults such as delivery mode, priority, time to live
 * and delivery delay are stored in the provider publisher, so the getters return what the provider
 * holds.
 */
package com.zendanix.jms.impl;

import javax.jms.CompletionListener;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * Wrapper around a JMS TopicPublisher.
 */
public class MOMTopicPublisher implements TopicPublisher {

	/**
	 * The provider publisher, set by the constructor.
	 */
	private TopicPublisher topicPublisher;

	/**
	 * Constructor for the class
	 * 
	 * @param tPub - the JMS topic publisher
	 */
	MOMTopicPublisher(TopicPublisher tPub) {
		// Package-private, so only code in this package can wrap a publisher.
		topicPublisher = tPub;
	}

	public Topic getTopic() throws JMSException {
		return topicPublisher.getTopic();
	}

	/**
	 * Without a topic, publish uses the publisher's own topic and defaults; the variant with
	 * delivery mode, priority and time to live overrides the defaults for that message only.
	 */
	public void publish(Message message) throws JMSException {
		topicPublisher.publish(message);
	}

	public void publish(Message message, int deliveryMode, int priority,
			long timeToLive) throws JMSException {
		topicPublisher.publish(message, deliveryMode, priority, timeToLive);
	}

	/**
	 * Publishing to an explicit topic is passed through, and the provider decides whether a
	 * publisher with its own topic allows it.
	 */
	public void publish(Topic topic, Message message) throws JMSException {
		topicPublisher.publish(topic, message);
	}

	public void publish(Topic topic, Message message, int deliveryMode,
			int priority, long timeToLive) throws JMSException {
		topicPublisher.publish(topic, message, deliveryMode, priority,
				timeToLive);
	}

	/**
	 * Disabling message IDs and timestamps is a hint the provider may ignore, so the getters
	 * report the provider's setting.
	 */
	public void setDisableMessageID(boolean value) throws JMSException {
		topicPublisher.setDisableMessageID(value);
	}

	public boolean getDisableMessageID() throws JMSException {
		return topicPublisher.getDisableMessageID();
	}

	public void setDisableMessageTimestamp(boolean value) throws JMSException {
		topicPublisher.setDisableMessageTimestamp(value);
	}

	public boolean getDisableMessageTimestamp() throws JMSException {
		return topicPublisher.getDisableMessageTimestamp();
	}

	public void setDeliveryMode(int deliveryMode) throws JMSException {
		topicPublisher.setDeliveryMode(deliveryMode);
	}

	public int getDeliveryMode() throws JMSException {
		return topicPublisher.getDeliveryMode();
	}

	public void setPriority(int defaultPriority) throws JMSException {
		topicPublisher.setPriority(defaultPriority);
	}

	public int getPriority() throws JMSException {
		return topicPublisher.getPriority();
	}

	public void setTimeToLive(long timeToLive) throws JMSException {
		topicPublisher.setTimeToLive(timeToLive);
	}

	public long getTimeToLive() throws JMSException {
		return topicPublisher.getTimeToLive();
	}

	/**
	 * Delivery delay is in milliseconds and applies to later sends; the provider publisher keeps
	 * it.
	 */
	public void setDeliveryDelay(long deliveryDelay) throws JMSException {
		topicPublisher.setDeliveryDelay(deliveryDelay);
	}

	public long getDeliveryDelay() throws JMSException {
		return topicPublisher.getDeliveryDelay();
	}

	public Destination getDestination() throws JMSException {
		return topicPublisher.getDestination();
	}

	public void close() throws JMSException {
		topicPublisher.close();
	}

	/**
	 * The MessageProducer send methods are forwarded as they are, so send and publish reach the
	 * same provider publisher.
	 */
	public void send(Message message) throws JMSException {
		topicPublisher.send(message);
	}

	public void send(Message message, int deliveryMode, int priority,
			long timeToLive) throws JMSException {
		topicPublisher.send(message, deliveryMode, priority, timeToLive);
	}

	public void send(Destination destination, Message message)
			throws JMSException {
		topicPublisher.send(destination, message);
	}

	public void send(Destination destination, Message message,
			int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		topicPublisher.send(destination, message, deliveryMode, priority,
				timeToLive);
	}

	/**
	 * Sends with a CompletionListener return before the send completes; the provider calls the
	 * listener afterwards.
	 */
	public void send(Message message, CompletionListener completionListener)
			throws JMSException {
		topicPublisher.send(message, completionListener);
	}

	public void send(Message message, int deliveryMode, int priority,
			long timeToLive, CompletionListener completionListener)
			throws JMSException {
		topicPublisher.send(message, deliveryMode, priority, timeToLive,
				completionListener);
	}

	public void send(Destination destination, Message message,
			CompletionListener completionListener) throws JMSException {
		topicPublisher.send(destination, message, completionListener);
	}

	public void send(Destination destination, Message message,
			int deliveryMode, int priority, long timeToLive,
			CompletionListener completionListener) throws JMSException {
		topicPublisher.send(destination, message, deliveryMode, priority,
				timeToLive, completionListener);
	}

}

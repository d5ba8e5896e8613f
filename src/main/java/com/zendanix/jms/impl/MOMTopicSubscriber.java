package com.zendanix.jms.impl;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * Wrapper around a JMS TopicSubscriber.
 */
public class MOMTopicSubscriber extends MOMMessageConsumer implements
		TopicSubscriber {
	
	/**
	 * Typed copy of the consumer given to super, kept so getTopic and getNoLocal can delegate
	 * without a cast.
	 */
	private TopicSubscriber topicSubscriber;

	/**
	 * Constructor for the class
	 * 
	 * @param tSub - the JMS topic subscriber
	 */
	MOMTopicSubscriber(TopicSubscriber tSub) {
		
		super(tSub);
		topicSubscriber = tSub;
	}

	/**
	 * Get the topic instance
	 * 
	 * @return javax.jms.Topic -the topic instance
	 * 
	 * @throws JMSException
	 */
	public Topic getTopic() throws JMSException {
		return topicSubscriber.getTopic();
	}
	
	/**
	 * Get the no local boolean variable
	 * 
	 * @return boolean - is no local set
	 * 
	 * @throws JMSException
	 */
	public boolean getNoLocal() throws JMSException {
		// Reports the flag the wrapped subscriber was created with.
		return topicSubscriber.getNoLocal();
	}
	
}

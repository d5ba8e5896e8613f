package com.zendanix.jms.impl;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Wrapper around a JMS TopicSession that hands out MOM wrappers.
 */
public class MOMTopicSession extends MOMSession implements TopicSession {

	/**
	 * Typed copy of the session given to super, so the topic-specific calls below reach it without
	 * a cast.
	 */
	private TopicSession topicSession;

	/**
	 * Constructor for the class
	 * 
	 * @param session
	 */
	MOMTopicSession(TopicSession session) {
		super(session);
		this.topicSession = session;
	}

	/**
	 * This will create a MOMTopicSubscriber
	 * 
	 * @param dest - the topic to perform a subscription
	 * 
	 * @return MOMTopicSubscriber - this class is a wrapper around JMS
	 *         TopicSubscriber
	 * 
	 * @throws JMSException
	 */
	public TopicSubscriber createSubscriber(Topic dest) throws JMSException {

		// create the subcriber
		return (new MOMTopicSubscriber(this.topicSession.createSubscriber(dest)));
	}

	/**
	 * This will create a MOMTopicSubscriber
	 * 
	 * @param dest - the topic to perform a subscription
	 * @param messageSelector - the message selector
	 * @param noLocal - should this be no local
	 * 
	 * @return MOMTopicSubscriber - this class is a wrapper around JMS
	 *         TopicSubscriber
	 * 
	 * @throws JMSException
	 */
	public TopicSubscriber createSubscriber(Topic dest, String messageSelector,
			boolean noLocal) throws JMSException {
		// The selector and noLocal flag go to the wrapped session unchanged. The result is
		// wrapped, so callers get a MOMTopicSubscriber rather than the provider's subscriber.
		return (new MOMTopicSubscriber(this.topicSession.createSubscriber(dest,
				messageSelector, noLocal)));
	}

	/**
	 * This will create a MOMTopicPublisher
	 * 
	 * @param dest - the topic to publish to
	 * 
	 * @return MOMTopicPublisher - this class is a wrapper around JMS
	 *         TopicPublisher
	 * 
	 * @throws JMSException
	 */
	public TopicPublisher createPublisher(Topic dest) throws JMSException {

		// Publishers are wrapped the same way subscribers are.
		return (new MOMTopicPublisher(this.topicSession.createPublisher(dest)));
	}
	
}

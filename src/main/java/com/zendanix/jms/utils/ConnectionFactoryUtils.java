package com.zendanix.jms.utils;

import com.ibm.mq.jms.MQQueueConnectionFactory;
import com.ibm.mq.jms.MQTopicConnectionFactory;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * This class is to create JMS ConnectionFactory objects
 * 
 *
 */
public class ConnectionFactoryUtils {

	/**
	 * This will create a MQQueueConnectionFactory PtP
	 * 
	 * @param qMgr - the QM name
	 * @param host - the host
	 * @param port - the port
	 * @param channel - the channel
	 * @return connectionFactory
	 * @throws JMSException - any JMSException
	 */
	public static ConnectionFactory createMQQueueConnectionFactory(String qMgr,
			String host, int port, String channel) throws JMSException {

		MQQueueConnectionFactory connectionFactory = new MQQueueConnectionFactory();
		connectionFactory.setQueueManager(qMgr);
		
		//this needs a method of transport
		connectionFactory.setHostName(host);
		connectionFactory.setPort(port);
		connectionFactory.setChannel(channel);
		connectionFactory.setTransportType(1); // client transport
		
		//fail if the queue manager is quiescing
		connectionFactory.setFailIfQuiesce(1);
		
		//should we disable the pool
		boolean shouldUseConnectionPool = !Boolean.getBoolean("mq.connection.disablePool");
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case,
		// so pooling stays on when the property is unset or holds any other value.
		connectionFactory.setUseConnectionPooling(shouldUseConnectionPool);
		
		// Set the MQMessageBatchSize
		String prop = System.getProperty("mq.message.msgBatchSize");
		// The batch size is set only when the property exists. A non-numeric value throws
		// NumberFormatException, unchecked, out of this method.
		if (prop != null) {
			connectionFactory.setMsgBatchSize(Integer.parseInt(prop));
		}

		return connectionFactory;
	}
	
	/**
	 * This will create a ConnectionFactory for topics
	 * 
	 * @param qMgr - the QM name
	 * @param host - the host
	 * @param port - the port
	 * @param channel - the channel
	 * @param pubQueue - pub queue
	 * @param subQueue - sub queue
	 * @return connectionFactory
	 * @throws JMSException - any JMSException
	 */
	public static ConnectionFactory createMQTopicConnectionFactory(String qMgr,
			String host, int port, String channel, String pubQueue, String subQueue) throws JMSException {

		MQTopicConnectionFactory connectionFactory = new MQTopicConnectionFactory();
		connectionFactory.setQueueManager(qMgr);
		
		//this needs a method of transport
		connectionFactory.setHostName(host);
		connectionFactory.setPort(port);
		connectionFactory.setChannel(channel);
		connectionFactory.setTransportType(1); // client transport
		
		//fail if quiescing and set up for pooling
		connectionFactory.setFailIfQuiesce(1);
		// Here pooling is always on, and mq.connection.disablePool is not consulted.
		connectionFactory.setUseConnectionPooling(true);
		
		//set up publish and subscription queues
		if (pubQueue != null && pubQueue.length() > 0) {
			// A null or empty queue name leaves that broker queue unset on the factory.
			connectionFactory.setBrokerPubQueue(pubQueue);			
		}
		
		if (subQueue != null && subQueue.length() > 0) {
			connectionFactory.setBrokerSubQueue(subQueue);
		}
	
		return connectionFactory;
	}
	
	/**
	 * This will create an ActiveMQ ConnectionFactory
	 * 
	 * @param url - the broker URL
	 * @return connectionFactory
	 * @throws JMSException - any JMSException
	 */
	public static ConnectionFactory createActiveMQQueueConnectionFactory(String url) throws JMSException {

		// The URL goes to ActiveMQ as given, and none of the MQ settings above apply.
		return new ActiveMQConnectionFactory(url);
	}
	
	
}

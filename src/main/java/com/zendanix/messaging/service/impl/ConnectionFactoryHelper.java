/*
 * Builds a JMS ConnectionFactory for a BindingContext, choosing the route by its connection type.
 * WMQ queue and topic types parse the provider URL as host:port/channel and create the factory
 * directly, topics also passing the optional brokerPubQueue and brokerSubQueue properties. Both
 * ActiveMQ types pass the provider URL as given, and any other type goes through a JNDI lookup.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.jms.utils.ConnectionFactoryUtils;
import com.zendanix.messaging.config.MOMConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.NamingException;

public abstract class ConnectionFactoryHelper {
	
	/**
	 * The whole URL must match: mqhost:1414/CHAN1 gives host mqhost, port 1414 and channel CHAN1,
	 * while a URL with no colon-digits-slash part fails and leads to a NamingException.
	 */
	private static Pattern wmq_pattern = Pattern.compile("(.*):([\\d]+)/(.*)");
	
	public static ConnectionFactory getConnectionFactory(BindingContext bContext) throws NamingException, JMSException
	{

		if(bContext == null){
			throw new IllegalArgumentException("Invalid BindingContext");
		}
		
		if (bContext.getConnectionType() == MOMConstants.ConnectionType.WMQ_QUEUE) {
			String hostname = null;
			String channel = null;
			int port= 1414;
		
			Matcher m = wmq_pattern.matcher(bContext.getProviderURL());
			if (m.matches() && m.groupCount() == 3) {
				hostname = m.group(1);
				// The pattern guarantees digits, but a value beyond int range makes parseInt throw
				// NumberFormatException.
				port = Integer.parseInt(m.group(2));
				channel = m.group(3);
				 
				// create the connection factory
				return ConnectionFactoryUtils.createMQQueueConnectionFactory(bContext.getConnectionFactory(), hostname, port, channel);
			} else {
				throw new NamingException("Invalid provider URL " + bContext.getProviderURL());
			}
			
		} else if (bContext.getConnectionType() == MOMConstants.ConnectionType.WMQ_TOPIC) {
			String hostname = null;
			String channel = null;
			int port= 1414;
		
			Matcher m = wmq_pattern.matcher(bContext.getProviderURL());
			if (m.matches() && m.groupCount() == 3) {
				hostname = m.group(1);
				port = Integer.parseInt(m.group(2));
				channel = m.group(3);
				 
				// create the topic connection factory
				return ConnectionFactoryUtils.createMQTopicConnectionFactory(
						bContext.getConnectionFactory(), hostname, port, channel,
						bContext.getConnectionProperty("brokerPubQueue"),
						bContext.getConnectionProperty("brokerSubQueue"));
			} else {
				throw new NamingException("Invalid provider URL " + bContext.getProviderURL());
			}
			
		} else if (bContext.getConnectionType() == MOMConstants.ConnectionType.ACTMQ_QUEUE
				|| bContext.getConnectionType() == MOMConstants.ConnectionType.ACTMQ_TOPIC) {
			
			return ConnectionFactoryUtils.createActiveMQQueueConnectionFactory(bContext.getProviderURL());
			
		} else {
			return JNDIHelper.getConnectionFactory(bContext);
		}
	}

}

package com.zendanix.jms.asf;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageListener;

/**
 * Creates the server session pools used by connection consumers.
 */
public class MOMServerSessionPoolFactory {

	private String name;

	/**
	 * Set the name of the factory, used to name the pool threads
	 * 
	 * @param name - the name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Create a new server session pool
	 * 
	 * @param connection - the connection to create the sessions on
	 * @param sessions - the number of sessions in the pool
	 * @param minThreads - the minimum number of threads running the sessions
	 * @param maxThreads - the maximum number of threads running the sessions
	 * @param keepAliveSeconds - how long a thread above minThreads may stay
	 *        idle before it ends
	 * @param transacted - whether the sessions are transacted
	 * @param ackMode - the acknowledge mode of the sessions
	 * @param listener - the listener set on every session
	 * 
	 * @return MOMServerSessionPool - the pool
	 * 
	 * @throws JMSException
	 */
	public MOMServerSessionPool getServerSessionPool(Connection connection,
			int sessions, int minThreads, int maxThreads, int keepAliveSeconds,
			boolean transacted, int ackMode, MessageListener listener)
			throws JMSException {
		return new MOMServerSessionPool(name, connection, sessions,
				minThreads, maxThreads, keepAliveSeconds, transacted, ackMode,
				listener);
	}

}

/*
 * Receives messages for one destination by giving a JMS ConnectionConsumer a server session pool,
 * so the provider hands each delivery to the registered listener on a pooled session rather than
 * through a single MessageConsumer. Callers pass a BindingContext to createResources and a
 * listener to setMessageListener before startListener. startListener builds the pool from the
 * service's consumer thread counts, resolves the destination through the DestinationManager and
 * picks a message selector. stopListener and close clear the pool and close the connection
 * consumer, while the single-consumer operations createConsumer and recoverSession throw instead.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.jms.asf.MOMServerSessionPool;
import com.zendanix.jms.asf.MOMServerSessionPoolFactory;
import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.config.MOMDefaults;
import com.zendanix.messaging.config.ServiceSchema;
import com.zendanix.messaging.service.Service;
import com.zendanix.messaging.util.MessagingException;
import com.zendanix.messaging.util.UniqueIDGenerator;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MultiSessionConsumer implements Consumer {

	private final static Logger logger = Logger
			.getLogger(MultiSessionConsumer.class.getName());

	private ConnectionConsumer connectionConsumer;
	private MessageListener listener;
	private BindingContext bindingContext;
	private ServiceSchema svcSchema;
	private String messageSelector;
	private ServerSessionPool sessionPool;
	private String destination;
	private MOMConstants.Role role;
	private String uniqueId;
	private Service.Mode mode;

	private ConnectionManager connectionManager;
	private DestinationManager destinationManager;

	public MultiSessionConsumer(ServiceSchema svcSchema, String destination,
			MOMConstants.Role role, String uniqueId, Service.Mode mode,
			ConnectionManager connectionManager,
			DestinationManager destinationManager) {
		this.svcSchema = svcSchema;
		this.destination = destination;
		this.role = role;
		this.uniqueId = uniqueId;
		this.mode = mode;
		this.connectionManager = connectionManager;
		this.destinationManager = destinationManager;
	}

	/**
	 * Only stores the binding context; startListener later reads it to get the connection and
	 * resolve the destination, so this must run first.
	 */
	public void createResources(BindingContext bindingContext)
			throws MessagingException {
		this.bindingContext = bindingContext;
	}

	public void setMessageListener(MessageListener msgListener) {
		listener = msgListener;
	}

	public void startListener() throws MessagingException {
		// A POLL-mode service is rejected before any pool or connection is touched.
		if (mode == Service.Mode.POLL)
			/* Session pool cannot be created in poll mode */
			throw new MessagingException(MessagingException.S_LISTENER_START_FAILED, 
					MessagingException.Severity.CRITICAL, "Invalid Mode - POLL");

		try {
			logger.info("Starting listener : " + listener);

			MOMServerSessionPoolFactory sessionPoolFactory = new MOMServerSessionPoolFactory();
			sessionPoolFactory.setName(svcSchema.getServiceName());
			Connection conn = connectionManager.getConnection(bindingContext);

			// The listener is captured by the pool here, so setMessageListener has to be called
			// before startListener to take effect.
			sessionPool = sessionPoolFactory.getServerSessionPool(conn, MOMDefaults.DEFAULT_ASF_SESSION_COUNT,
					svcSchema.getServiceAttributes().getServiceOptions()
							.getDestReceiveAttrs().getMinConsumerThreadCount(),
					svcSchema.getServiceAttributes().getServiceOptions()
							.getDestReceiveAttrs().getMaxConsumerThreadCount(),
					1, false, Session.AUTO_ACKNOWLEDGE, listener);

			String msgSelector = svcSchema.getServiceAttributes()
					.getServiceOptions().getDestReceiveAttrs().getSelector();
			// The destination is resolved with the session of a server session taken from the
			// freshly built pool.
			Destination destnObj = destinationManager.getDestination(
					bindingContext, destination, sessionPool.getServerSession().getSession());
			// An empty destination name yields a temporary queue; the field is overwritten with
			// its real name, so getDestination returns that name afterwards.
			if ("".equals(destination)) {
				// for reply queue
				destination = ((TemporaryQueue) destnObj).getQueueName();
			} else {
				// Selector precedence: the literal "batchReply" builds a correlation-ID prefix
				// match, any other non-empty configured selector is used as is, and otherwise a
				// non-oneway consumer matches its own uniqueId exactly.
				if ("batchReply".equalsIgnoreCase(msgSelector)) {
					// This is for batch reply
					if (role == MOMConstants.Role.CONSUMER) {
						// The prefix drops the last seqLength + 1 characters of uniqueId; e.g.
						// "svc-A-00042" with a 5-character sequence gives length 11 - 5 - 1 = 5,
						// prefix "svc-A", selector "JMSCorrelationID LIKE 'svc-A%'".
						int seqLength = UniqueIDGenerator.getNextSequence()
								.length();
						String prefix = uniqueId.substring(0,
								uniqueId.length() - seqLength - 1);
						messageSelector = "JMSCorrelationID LIKE '" + prefix
								+ "%'";
					}
				} else {
					if (msgSelector != null && msgSelector.length() > 0) {
						messageSelector = msgSelector;
					} else {
						// A oneway service, or a non-consumer role with no configured selector,
						// leaves messageSelector null, so the connection consumer receives every
						// message on the destination.
						if (role == MOMConstants.Role.CONSUMER
								&& svcSchema.getServiceAttributes().isOneway() == false) {
							messageSelector = "JMSCorrelationID='" + uniqueId
									+ "'";
						}
					}
				}
			}

			logger.info("Message selector :" + messageSelector);

			logger.log(Level.DEBUG, "Destination is " + destination);

			connectionConsumer = conn.createConnectionConsumer(destnObj,
					messageSelector, sessionPool, MOMDefaults.DEFAULT_MAX_MESSAGES);

			logger.log(Level.DEBUG,
					"Consumer completed initialization with destination "
							+ destination);
		} catch (JMSException e) {
			// Any JMSException from pool setup, destination lookup or consumer creation is
			// reported as a critical listener-start failure.
			logger.log(Level.WARN, "Start MessageListener Failed!", e);
			throw new MessagingException(
					MessagingException.S_LISTENER_START_FAILED,
					MessagingException.Severity.CRITICAL,
					"Error starting MessageListener", e);
		}
	}

	public void recoverSession() throws MessagingException {
		throw new MessagingException(MessagingException.S_INVALID_OPERATION,
				MessagingException.Severity.WARNING,
				"Session recovery not supported");
	}

	public void stopListener() throws MessagingException {
		// The cast expects the pool built by MOMServerSessionPoolFactory in startListener; the
		// pool is cleared before the connection consumer is closed.
		if (sessionPool != null) {
			((MOMServerSessionPool) sessionPool).clear();
		}

		try {
			if (connectionConsumer != null) {
				connectionConsumer.close();
			}
		} catch (JMSException je) {
			throw new MessagingException(
					MessagingException.S_CONSUMER_CLOSE_FAILED,
					MessagingException.Severity.MINOR,
					"Unable to cleanup resources", je);
		}

		// Nulling both fields lets stopListener run again as a no-op and lets startListener
		// rebuild them.
		sessionPool = null;
		connectionConsumer = null;
	}

	public MessageListener getMessageListener() {
		return listener;
	}

	/**
	 * Returns true whenever stopListener does not throw.
	 */
	public boolean close() throws MessagingException {
		stopListener();
		logger.log(Level.DEBUG, "Service " + svcSchema.getServiceName()
				+ " Closed connectionConsumer");

		return true;
	}

	public MessageConsumer createConsumer(BindingContext bindingContext,
			String selector) throws MessagingException {
		throw new MessagingException(MessagingException.S_INVALID_OPERATION,
				MessagingException.Severity.CRITICAL, "Invalid Operation");
	}

	public String getDestination() {
		return destination;
	}

	public MessageConsumer getConsumer() {
		return null;
	}

	public String getMessageSelector() {
		return messageSelector;
	}

	public ServiceSchema getServiceSchema() {
		return svcSchema;
	}

	public MOMConstants.Role getRole() {
		return role;
	}

	/**
	 * The hash is the product of the hashes of destination, mode and uniqueId, with null counted
	 * as 1. Because startListener may replace an empty destination with a temporary queue name,
	 * the hash can change after the listener starts.
	 */
	public int hashCode() {
		int hash = 1;
		hash *= null == destination ? 1 : destination.hashCode();
		hash *= null == mode ? 1 : mode.hashCode();
		hash *= null == uniqueId ? 1 : uniqueId.hashCode();
		return hash;
	}
	
}

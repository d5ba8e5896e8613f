/*
 * Sends messages through a fixed pool of pre-built producer and message pairs created on the
 * session that the Producer superclass sets up, so concurrent callers borrow a pair, fill it, send
 * it and hand it back. createResources resolves the destination and fills the queue with one
 * Sender per configured pool slot. sendMessage borrows with a bounded wait, clears and refills the
 * reused Message, sends with the configured delivery mode, priority and time-to-live, records
 * statistics, and returns the Sender in a finally block. close marks the pool unavailable, drains
 * and closes the created producers, and closes superclass resources only when every Sender came
 * back; otherwise it reports through the DeadlockDetector.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.config.ConfigurationManager;
import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.config.ServiceSchema;
import com.zendanix.messaging.transform.TransformerException;
import com.zendanix.messaging.util.MessagingException;
import com.zendanix.messaging.util.StatCollector;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.TemporaryQueue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PooledProducer extends Producer {

	private static final Logger logger = Logger.getLogger(PooledProducer.class.getName());
	
	/**
	 * Milliseconds sendMessage waits for a free Sender, read once from the ProducerWaitTime system
	 * property when the class loads, default 10000; a non-numeric value fails class initialization
	 * with NumberFormatException.
	 */
	static final long waitTime = Long
			.parseLong(System.getProperty("ProducerWaitTime", "10000"));

	/**
	 * Holds only idle Senders; one that is borrowed is absent until recycleMessageSender puts it
	 * back.
	 */
	private LinkedBlockingQueue<Sender> senderList;
	private Destination destinationObject;
	private DeadlockDetector deadlockDetector;
	/**
	 * Counts Senders created, not idle ones; close drains until this many have been reclaimed.
	 */
	private int senderPoolSize;
	/**
	 * Volatile so threads in sendMessage see the flag that close clears.
	 */
	private volatile boolean isAvailable;

	PooledProducer(ServiceSchema svcSchema, String destination,
			ServiceContext svcCtx, DestinationManager destinationManager,
			ConfigurationManager configurationManager,
			DeadlockDetector deadlockDetector) {

		super(svcSchema, destination, svcCtx, destinationManager,
				configurationManager);
		destinationObject = null;
		senderList = new LinkedBlockingQueue<Sender>();
		isAvailable = false;
		this.deadlockDetector = deadlockDetector;
	}

	void createResources(BindingContext bindingContext) throws MessagingException {

		boolean trace = logger.isEnabledFor(Level.DEBUG);
		super.createResources(bindingContext);
		destinationObject = destinationManager.getDestination(bindingContext,
				destination, session);
		// With a pool size of zero no Sender is created, yet isAvailable still becomes true, so
		// each send waits waitTime and then fails with a pool-empty error.
		int poolSize = getServiceSchema().getServiceAttributes()
				.getServiceOptions().getDestSendAttrs().getProducerPoolSize();

		for (int i = 0; i < poolSize; i++) {
			try {
				// Only the first pass can find an empty name; it is replaced by the temporary
				// queue's name.
				if ("".equals(destination)) {
					destination = ((TemporaryQueue) destinationObject)
							.getQueueName();
				}
				MessageProducer p = session.createProducer(destinationObject);

				Message m = null;

				// The transformation type is a bit set: a TextMessage is used when the TEXT bit is
				// present, a BytesMessage otherwise.
				if ((ctx.getSendTransformationType() & MOMConstants.TransformationType.TEXT.value()) == MOMConstants.TransformationType.TEXT
						.value()) {
					m = session.createTextMessage();
				} else {
					m = session.createBytesMessage();
				}

				if (p != null && m != null) {
					senderList.offer(new Sender(p, m));
					senderPoolSize++;
					if (trace)
						logger.log(Level.DEBUG, "Creating Producer -- " + p
								+ " - " + p.getDestination());
				}

			} catch (JMSException e) {
				// On a JMS failure the shared session is closed and nulled before the critical
				// error is thrown, and isAvailable stays false.
				if (session != null) {
					try {
						session.close();
						session = null;
					} catch (JMSException jmsEx) {
						logger.info("Error closing session " + destination,
								jmsEx);
					}
				}
				throw new MessagingException(
						MessagingException.S_PRODUCER_POOL_CREATION_FAILED, 
						MessagingException.Severity.CRITICAL,
						"Failed to create producer for  " + bindingContext, e);
			}
		}

		isAvailable = true;

		if (trace)
			logger.log(Level.DEBUG, "Producer completed initialization");

	}

	public Sender getMessageSender() throws MessagingException, JMSException {
		Sender sender = null;
		try {
			// Returns null on timeout; an interrupt is logged and also yields null, and poll
			// clears the thread's interrupt status.
			sender = senderList.poll(waitTime, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			logger.log(Level.WARN, "Exception waiting for a producer ", e);
		}
		return sender;
	}

	public String sendMessage(MessageEnvelope msgEnv,
			BindingContext bindingContext, long sendStartTime) throws JMSException,
			MessagingException, TransformerException {

		boolean trace = logger.isEnabledFor(Level.DEBUG);
		MessageProducer msgProducer = null;
		Message jmsMessage = null;
		String messageId = null;
		Sender sender = null;

		// Rejects sends once close has begun, or before createResources finished.
		if (!isAvailable) {
			throw new MessagingException(MessagingException.S_PRODUCER_CLOSING,
					MessagingException.Severity.WARNING,
					" Producer is closing for " + bindingContext);
		}

		try {
			
			MessageContextImpl msgCtx = msgEnv.getMessageContext();

			sender = getMessageSender();// get producer from pool

			if (sender == null) {
				throw new MessagingException(
						MessagingException.S_PRODUCER_POOL_EMPTY,
						MessagingException.Severity.WARNING,
						"Exhausted resources while waiting on the producer pool "
								+ bindingContext);
			} else {
				msgProducer = sender.getProducer();
				if (msgProducer == null) {
					throw new MessagingException(
							MessagingException.S_PRODUCER_CREATION_FAILED,
							MessagingException.Severity.WARNING,
							"Exhausted resources while waiting on the producer "
									+ bindingContext);
				}
			}

			jmsMessage = sender.getMessage();
			// The Message object is reused across sends, so body and properties from the previous
			// send are cleared first.
			jmsMessage.clearBody();
			jmsMessage.clearProperties();

			// Marked "request" when this side plays the consumer role and "reply" otherwise; the
			// timestamp property below follows the same rule.
			msgCtx.setUserProperty(
					"MOM_MESSAGE_TYPE",
					(ctx.getRole() == MOMConstants.Role.CONSUMER) ? "request"
							: "reply");

			updateMessage(msgEnv, jmsMessage);
			
			// curTime splits timing: with sendStartTime 1000, curTime 1004 and 1010 after send,
			// JMS latency is 6 ms and API latency is 4 ms.
			long curTime = System.currentTimeMillis();
			if (statisticsEnabled) {

				jmsMessage
						.setStringProperty(
								(ctx.getRole() == MOMConstants.Role.CONSUMER) ? "MOM_REQUEST_TIMESTAMP"
										: "MOM_REPLY_TIMESTAMP",
								String.valueOf(curTime));

			}

			
			// Send message
			if (msgProducer == null || !bindingContext.hasConnected()) {
				// The binding's connection state is checked right before sending, after the
				// message has been built.
				throw new MessagingException(
						MessagingException.S_PRODUCER_CREATION_FAILED,
						MessagingException.Severity.CRITICAL,
						"Exhausted resources while invoking message send "
								+ bindingContext);
			}

			msgProducer.send(jmsMessage, getDeliverMode().value(),
					getPriority(), getTimeToLive());
			messageId = jmsMessage.getJMSMessageID();

			msgCtx.setTimeStamp(jmsMessage.getJMSTimestamp());
			msgCtx.setExpirationTimeStamp(jmsMessage.getJMSExpiration());
			msgCtx.setMessageID(messageId);
			StatCollector collector = ctx.getStatCollector();
			if (collector != null) {
				collector.incrementSendCount();
				collector
						.addSendJMSLatency(System.currentTimeMillis() - curTime);
				collector.addSendMsgSize(msgCtx.getMessageLength());
				collector.addSendAPILatency(curTime - sendStartTime);
			}
			
			if (trace) {
				logger.log(Level.DEBUG, "Message sent with ID "
						+ jmsMessage.getJMSMessageID() + " to "
						+ msgProducer.getDestination());
			}
			// The binding ID combines the transport ID with the resolved destination's string
			// form.
			msgCtx.setBindingID(createBindingID(bindingContext.getTransportId(), destinationObject.toString()));

		} finally {
			// return producer to pool
			recycleMessageSender(sender);
		}

		return messageId;

	}

	private void recycleMessageSender(Sender sender) {

		// A null from a failed borrow is skipped, so the queue never gains or loses a slot through
		// this path.
		if (sender != null)
			senderList.add(sender);

		if (logger.isEnabledFor(Level.DEBUG))
			logger.log(Level.DEBUG, "Recycled producer: " + sender);

	}

	public int getProducerPoolSize() {
		// Reports idle Senders only; borrowed ones are not counted.
		return senderList.size();
	}

	public boolean close() {

		boolean closeStatus = true;
		isAvailable = false;

		while (senderPoolSize > 0) {
			MessageProducer msgProducer = null;
			Sender sender = null;

			try {
				// Waits up to 360 seconds for each Sender still on loan before giving up.
				sender = senderList.poll(360, TimeUnit.SECONDS);
				if (sender != null) {
					senderPoolSize--;
					msgProducer = sender.getProducer();
					if (msgProducer != null) {
						msgProducer.close();
					}
				} else {
					logger.log(
							Level.ERROR,
							"Error code 1117 - Unable to reclaim "
									+ senderPoolSize + " MessageProducers for "
									+ ctx.getServiceName());

					// Without a binding context the check targets the service and destination;
					// otherwise it targets the infrastructure binding.
					if (deadlockDetector != null) {
						if (bindingContext == null) {
							deadlockDetector.detectDeadlockOnService(ctx,
									destination);
						} else {
							deadlockDetector.detectDeadlockOnInfrastructure(
									bindingContext, ctx);
						}
					}

					closeStatus = false;
					break;
				}
			} catch (InterruptedException ex) {
				// An interrupt leaves senderPoolSize unchanged, so the loop waits again for the
				// same Sender.
				logger.log(Level.WARN, "Exception in closing MessageProducer",
						ex);
			} catch (JMSException jmsEx) {
				logger.log(Level.WARN, "Exception in closing MessageProducer",
						jmsEx.getLinkedException());
			}
		}

		// Reset even after a partial drain, so a second close skips the loop.
		senderPoolSize = 0;
		if (closeStatus) {
			// Superclass resources are released only when every Sender was reclaimed; after a
			// timeout the session is left open.
			super.close();
		}

		senderList.clear();

		if (logger.isDebugEnabled()) {
			logger.debug("Sender list cleared; size: " + senderList.size());
		}

		return closeStatus;
	}

	/**
	 * Pairs a producer with the Message it reuses; a pair is used by one thread at a time while it
	 * is out of the queue.
	 */
	private class Sender {
		private MessageProducer producer;
		private Message message;

		public Sender(MessageProducer producer, Message message) {
			this.producer = producer;
			this.message = message;
		}

		public Message getMessage() {
			return message;
		}

		public MessageProducer getProducer() {
			return producer;
		}
	}

	/**
	 * The hash multiplies destination, created pool size, session and schema hashes, with null or
	 * non-positive values counted as 1, so it changes once resources are created or closed.
	 */
	public int hashCode() {
		int hash = 1;
		hash *= null == destination ? 1 : destination.hashCode();
		hash *= senderPoolSize <= 0 ? 1 : senderPoolSize;
		hash *= null == session ? 1 : session.hashCode();
		hash *= null == svcSchema ? 1 : svcSchema.hashCode();
		return hash;
	}
	
}

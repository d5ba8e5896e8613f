/*
 * Receives one JMS message, optionally only one whose correlation id matches, by polling one
 * consumer per available runtime context in turn until a message arrives or the poll time runs
 * out. call builds the consumers, cycles through them with receiveNoWait, drops any that fail, and
 * hands the first message to the receive transformer, which fills the returned context. Remaining
 * consumers are closed and receive metrics recorded in finally blocks; null is returned on
 * timeout.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.logging.MOMMetricsCollector;
import com.zendanix.messaging.service.MessageContext;
import com.zendanix.messaging.util.MessagingException;

import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MessageReceiverCallable implements Callable<MessageContext>{

	private static final Logger logger = Logger.getLogger(MessageReceiverCallable.class.getName());
	private ConsumerFacade consumerFacade; 
	private String messageId;
	/**
	 * Poll budget in milliseconds, compared in call against wall-clock time elapsed since polling
	 * began.
	 */
	private long timeout;
	
	
	public MessageReceiverCallable(ConsumerFacade consumerFacade, String messageId, long timeout) {
		this.consumerFacade = consumerFacade;
		this.messageId = messageId;
		this.timeout = timeout;
	}
	
	@Override
	public MessageContext call() throws MessagingException {
		boolean trace = logger.isEnabledFor(Level.DEBUG);
		
		final ServiceContext ctx = consumerFacade.getServiceContext();
		// The returned record must be passed back to postReceiveTransaction, which the outer
		// finally does.
		Object metricsRecord = MOMMetricsCollector.preReceiveTransaction(ctx.getEndPoint(), ctx.getServiceName(), ctx.getRole(), "receive", 0);
		MessageContextImpl mCtx = new MessageContextImpl();
		MessageEnvelope msgEnv = new MessageEnvelope(mCtx);
		try {		
		ConcurrentLinkedQueue<MessageConsumer> consumerList = new ConcurrentLinkedQueue<MessageConsumer>();
		Consumer consumer;
		// quotes in the id are doubled so it stays a single selector literal
		String selector = (messageId == null) ? null : "JMSCorrelationID='" + messageId.replace("'", "''") + "'";
		
		
		for (RTContext rtCtx : ctx.getContextList()) {
			consumer = rtCtx.getConsumer();
			if (rtCtx.isAvailable() && consumer != null) {
				try {
					consumerList.add(consumer.createConsumer(rtCtx.getBindingContext(), selector));
				} catch (MessagingException ex) {
					logger.log(Level.WARN, "Could not create consumer for Binding Context - " + rtCtx.getBindingContext(), ex);
				}
			}
		}
		
		// Contexts whose consumer creation failed were only logged, so this fails only when none
		// succeeded.
		int size = consumerList.size();
		if (size <= 0) {
			throw new MessagingException(MessagingException.S_CONSUMERS_NOT_AVAILABLE,
					MessagingException.Severity.CRITICAL, "Exhausted resources while invoking message receive");
		}
		
		long startTime = System.currentTimeMillis();
		long elapsedTime = 0;
		
		Iterator<MessageConsumer> consumerIt = consumerList.iterator();
		Message msg = null;
		MessageConsumer msgConsumer = null;
		
		// poll twice as long when a late response listener is registered
		if (ctx.getLateResponseListener() != null) {
			// For example, a 5000 ms timeout becomes a 10000 ms poll budget.
			timeout += timeout;
		}
		
		if (trace) {
			logger.log(Level.DEBUG, "Polltime in consumer - " + timeout);
		}
		
		
		try {
		
			// The loop never sleeps between receiveNoWait calls; with consumers A and B it polls
			// A, B, A, B and so on.
			while (elapsedTime < timeout) {
				try {
				    // Restarting the iterator gives round-robin order; the queue's iterator
				    // tolerates the removals made in the catch block.
				    if (!consumerIt.hasNext()) consumerIt = consumerList.iterator();
					msgConsumer = consumerIt.next();
					msg = msgConsumer.receiveNoWait();
	
					if (msg != null) {
						ctx.getReceiveTransformer().onMessageIn(msg, msgEnv, consumerFacade.getServiceContext());
						break;
					}
				} catch (JMSException e) {
					logger.log(Level.WARN, "Unable to receive message " + e.getMessage());
					// Removing it keeps it out of later polling and out of the closing loop, so it
					// is closed only once.
					consumerList.remove(msgConsumer);
					closeConsumer(msgConsumer);
					if (consumerList.isEmpty()) {
						throw new MessagingException(MessagingException.S_CONSUMERS_NOT_AVAILABLE,
								MessagingException.Severity.CRITICAL, "Exhausted resources while invoking message receive", e);
					}
				} finally {
					// Updated in finally so failed polls also count against the budget.
					elapsedTime = System.currentTimeMillis() - startTime;
				}
			}
			if (msg == null) {
				logger.info("Receive timeout after " + ctx.getTimeout() + " for messageId " + messageId);
				MOMMetricsCollector.updateTimeout(ctx.getEndPoint(), ctx.getServiceName(), ctx.getRole(), "MOMReceiveTimeout");
				// A null context makes call return null and the metrics record a length of zero.
				mCtx = null;
			}
			
		} finally {
			// Runs after a message, a timeout or an exception, so no created consumer is left
			// open.
			for (MessageConsumer messageConsumer : consumerList) {
				closeConsumer(messageConsumer);
			}
		}
		
		} finally {
			MOMMetricsCollector.postReceiveTransaction(ctx.getEndPoint(), ctx.getServiceName(), ctx.getRole(), "receive", (mCtx != null)?mCtx.getMessageLength() : 0, metricsRecord);
		}
		return mCtx;
	}

	
	/**
	 * Close errors are logged and swallowed so one failure does not stop the closing loop.
	 */
	private void closeConsumer(MessageConsumer consumer){
		boolean trace = logger.isEnabledFor(Level.DEBUG);
		try {
			consumer.close();
			if(trace){
				logger.log(Level.DEBUG, "Closing consumer ");
			}
		} catch (JMSException e) {
			logger.log(Level.WARN, "Error closing consumer", e);
		}
	}

}

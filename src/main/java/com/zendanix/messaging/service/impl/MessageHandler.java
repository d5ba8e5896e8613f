package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.config.DestinationReceiveAttributes;
import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.logging.MOMMetricsCollector;
import com.zendanix.messaging.service.IMessageListener;
import com.zendanix.messaging.service.MessageContext;
import com.zendanix.messaging.service.Service;
import com.zendanix.messaging.util.BlockingThreadPoolExecutor;
import com.zendanix.messaging.util.MessagingException;
import com.zendanix.messaging.util.StatCollector;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This represents the Message Handlers associated with a Consumer or Provider.
 * The concrete classes correspond to the {@link com.zendanix.messaging.config.MOMConstants.Role} Consumer 
 * or Provider. This object is responsible for the following functions when
 * a message is received.
 * <ul>
 * <li>Handle the message on the Consumer or Provider side
 * <li>Dispatch the message directly or through the consumer thread pool,
 * 	as per the configured dispatch policy
 * </ul>
 */
abstract class MessageHandler implements MessageListener {
	private static final Logger logger = Logger.getLogger(MessageHandler.class
			.getName());
	protected IMessageListener listener;
	protected Service service;
	protected ConsumerFacade consumer;
	protected ProducerFacade producer;
	private volatile boolean isASFThread = false;
	private String transportId;
	protected SendReceiveCounter sendReceiveCounter;

	/**
	 * Milliseconds to sleep after the consumer pool rejects a task, before trying again.
	 */
	private static long CONSUMER_DISPATH_RETRY_WAIT_TIME = 10;
	private volatile boolean isProcessing = false;
	private MOMConstants.DispatchPolicy dispatchPolicy;
	private Long dispatchTimeout;
	private Long dispatchRetriesCount;
	protected boolean statisticsEnabled;
	
	/**
	 * Constructor 
	 * @param service Service
	 * @param consumer consumer facade
	 * @param producer producer facade
	 */
	MessageHandler(Service service, ConsumerFacade consumer, ProducerFacade producer, IMessageListener listener, 
		String transportId, SendReceiveCounter sendReceiveCounter, boolean statisticsEnabled) {
		this.sendReceiveCounter = sendReceiveCounter;
		this.service = service;
		this.listener = listener;
		this.consumer = consumer;
		this.producer = producer;
		this.transportId = transportId;
		this.statisticsEnabled = statisticsEnabled;
		// Dispatch settings are read once here from the consumer service schema, for provider
		// handlers as well. Later changes to them are not seen by this handler.
		DestinationReceiveAttributes destReceiveAttrs = service.getContext()
				.getConsumerServiceSchema().getServiceAttributes()
				.getServiceOptions().getDestReceiveAttrs();
		isASFThread = destReceiveAttrs.isAsfModel();
		dispatchPolicy = destReceiveAttrs.getDispatchPolicy();
		dispatchTimeout = destReceiveAttrs.getDispatchTimeoutMillis();
		dispatchRetriesCount = destReceiveAttrs.getDispatchRetriesCount();
	}

	IMessageListener getMessageListener() {
		return listener;
	}
	
	/**
	 * {@inheritDoc}
	 * In the ASF model the message is dispatched on the calling thread,
	 * otherwise it is handed to the consumer pool per the dispatch policy.
	 */
	@Override
	public void onMessage(final Message msg) {
		try {
			// Cleared in finally, so isProcessing is true only while a message is inside this
			// method, whatever the outcome.
			isProcessing = true;
			long arrivalTime = System.currentTimeMillis();
			boolean trace = logger.isEnabledFor(Level.DEBUG);
			if (trace) {
				try {
					logger.log(Level.DEBUG,
							"Received Message - " +
								((msg != null) ? msg.getJMSMessageID() : "") +
								" on  " + getTransportId());
				} catch (JMSException e) {
					logger.log(Level.DEBUG, e);
				}
			}
			if (isASFThread) {
				dispatch(msg, arrivalTime);
			} else {
				switch(dispatchPolicy) {
					case BLOCK:
						dispatchBlockPolicy(msg, arrivalTime);
						break;
					case SKIP:
						dispatchSkipPolicy(msg, arrivalTime);
						break;
				}
			}
			// Generate an alert on high receiver pool usage
			consumer.alertReceiverPoolUsage();
		} catch (TimeoutException e) {
			// Timeout while trying to acquire a thread from the pool.
			logger.log(Level.WARN, "Exception in Dispatch ", e);
		} catch (Throwable t) {
			// Catch all exceptions
			logger.log(Level.WARN, "Throwable in Dispatch ", t);
		} finally {
			isProcessing = false;
		}
	}

	private void dispatchSkipPolicy(final Message msg, final long arrivalTime) throws TimeoutException {
		BlockingThreadPoolExecutor pool = consumer.getConsumerPool();
		boolean trace = logger.isEnabledFor(Level.DEBUG);
		boolean delivered = false;
		// Counts attempts, not extra tries. With 3, execute is called at most three times, with a
		// 10 ms sleep after each rejection. The loop still runs once when the count is 0 or less.
		long retries = dispatchRetriesCount;
		do {
			if (trace) {
				logger.debug("Number of retries for dispatch: " + retries);
			}
			try {
				// Each attempt waits up to dispatchTimeout ms. A TimeoutException from this call
				// leaves the method at once, so onMessage logs it but it is not counted as
				// discarded.
				pool.execute(new Runnable() {
					@Override
					public void run() {
						dispatch(msg, arrivalTime);
					}
				}, dispatchTimeout.longValue(), TimeUnit.MILLISECONDS);
				delivered = true;
			} catch (RejectedExecutionException e) {
				if (trace) {
					logger.log(Level.DEBUG,
							"Consumer pool is full. Retry after an interval of "
									+ CONSUMER_DISPATH_RETRY_WAIT_TIME);
				}
				try {
					Thread.sleep(CONSUMER_DISPATH_RETRY_WAIT_TIME);
				} catch (InterruptedException ie) {
					logger.log(Level.WARN,
							"Consumer pool dispatch interrupted", ie);
					// An interrupt ends the retries, and the message is then counted as discarded
					// below.
					break;
				}
			}
			retries--;
		} while (!delivered && (retries > 0));
		if (!delivered) {
			// Discard when retries are exhausted
			ServiceContext ctx = service.getContext();
			MOMMetricsCollector.updateCountWithKey(ctx.getEndPoint(),
					ctx.getServiceName(), ctx.getRole(), "receive",
					"messageDiscarded");
			StatCollector statCollector = ctx.getStatCollector();
			if (statCollector != null) {
				statCollector.incrementDiscardedMessagesCount();
			}
			
			try {
				logger.info("DISCARDED message " + ((msg != null) ? msg.getJMSMessageID() : "")
						+ " on  " + getTransportId());
			} catch (JMSException e) {
				logger.log(Level.DEBUG, e);
			}
		}
	}

	/**
	 * This method blocks for an indefinite amount of time until a thread gets
	 * assigned to do the work
	 * 
	 * @throws TimeoutException
	 */
	private void dispatchBlockPolicy(final Message msg, final long arrivalTime)
			throws TimeoutException {
		BlockingThreadPoolExecutor pool = consumer.getConsumerPool();
		boolean trace = logger.isEnabledFor(Level.DEBUG);
		boolean delivered = false;
		do {
			try {
				// Waits with no practical limit and, on rejection, retries every 10 ms until
				// accepted or interrupted. Unlike the skip policy, nothing here counts a discard.
				pool.execute(new Runnable() {
					@Override
					public void run() {
						dispatch(msg, arrivalTime);
					}
				}, Long.MAX_VALUE, TimeUnit.MILLISECONDS);
				delivered = true;
			} catch (RejectedExecutionException e) {
				if (trace) {
					logger.log(Level.DEBUG,
							"Consumer pool is full. Retry after an interval of "
									+ CONSUMER_DISPATH_RETRY_WAIT_TIME);
				}
				try {
					Thread.sleep(CONSUMER_DISPATH_RETRY_WAIT_TIME);
				} catch (InterruptedException ie) {
					logger.log(Level.WARN,
							"Consumer pool dispatch interrupted", ie);
					// An interrupt ends the loop without handing msg to the pool; the wait below
					// still runs.
					break;
				}
			}
		} while (!delivered);
		// Wait on the pool once the work has been submitted
		pool.acquireUntilInterrupted();
	}
		
	protected abstract void dispatch(Message msg, long arrivalTime);
	
	/**
	 * @see com.zendanix.messaging.service.IMessageListener#onError(MessageContext, MessagingException)
	 */
	public void onError(MessageContext msgCtx, MessagingException exception) {
		ServiceContext ctx = service.getContext();
		// Counted before delegating, so errors are recorded even when no listener is registered.
		MOMMetricsCollector.updateCountWithKey(ctx.getEndPoint(),
				ctx.getServiceName(), ctx.getRole(), "receive", "onError");
		if (listener != null) {
			listener.onError(msgCtx, exception);
		} else {
			logger.log(Level.WARN, "onError - No registered handler "
					+ msgCtx);
		}
	}
	/**
	 * Sets the listener notified by this handler
	 */
	public void setMessageListener(IMessageListener msgListener) {
		this.listener = msgListener;
	}
	
	public void stop() {
	}
    
	public String getTransportId() {
		return transportId;
	}

	public boolean isProcessing() {
		return isProcessing;
	}
}

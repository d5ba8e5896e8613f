package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.config.ConfigurationManager;
import com.zendanix.messaging.config.MOMDefaults;
import com.zendanix.messaging.logging.MOMMetricsCollector;
import com.zendanix.messaging.service.IMessageListener;
import com.zendanix.messaging.service.MessageContext;
import com.zendanix.messaging.service.TimeoutListener;
import com.zendanix.messaging.util.BlockingThreadPoolExecutor;
import com.zendanix.messaging.util.DefaultThreadFactory;
import com.zendanix.messaging.util.Expirable;
import com.zendanix.messaging.util.ExpirationListener;
import com.zendanix.messaging.util.MessagingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Class providing abstraction to consumer events to the
 * proxy
 */
class ConsumerFacade implements ExpirationListener {

	private static final Logger logger = Logger
			.getLogger(ConsumerFacade.class.getName());

	// Reference to service context
	private ServiceContext ctx;

	// Thread pool to perform message consumption
	protected BlockingThreadPoolExecutor threadPool;

	/**
	 * Thread pool used for concurrent listener stopping
	 */
	private ThreadPoolExecutor stoppingPool;

	// Constants to control stop execution
	private static int RETRY_ATTEMPTS = 300;
	private static int SLEEP_TIME = 100;
	protected volatile boolean isListenerStarted = false;
	private long lastThreadPoolMonitorTime;
	private final AlertPublisher alertPublisher;
	private long alertTimeInterval = MOMDefaults.DEFAULT_POOL_ALERT_INTERVAL;
	private double alertThreshold = MOMDefaults.DEFAULT_THREADS_THRESHOLD;

	private ConnectionManager connectionManager;

	/**
	 * Constructor, picking processing controlling parameters
	 * 
	 * @param ctx - Service context reference
	 * @param alertPublisher
	 * @param connectionManager
	 * @param configurationManager
	 */
	ConsumerFacade(ServiceContext ctx, AlertPublisher alertPublisher,
			ConnectionManager connectionManager, ConfigurationManager configurationManager) {
		// These configured values replace the field defaults.
		alertTimeInterval = configurationManager.getPropertiesManager().
				getLongProperty("mom.receive.poolAlertInterval" , MOMDefaults.DEFAULT_POOL_ALERT_INTERVAL);
		alertThreshold=configurationManager.getPropertiesManager().
				getDoubleProperty("mom.receive.poolAlertThreshold" , MOMDefaults.DEFAULT_THREADS_THRESHOLD);
		// ctx must be assigned before createResources, which reads the schema, service name and
		// context list from it.
		this.ctx = ctx;
		this.alertPublisher = alertPublisher;
		createResources();
		this.connectionManager = connectionManager;
	}

	/**
	 * Start Listener and Incoming Message Processor Thread
	 * 
	 * @throws MessagingException
	 */
	public synchronized void startListener() throws MessagingException {

		if (isListenerStarted) {
			return;
		}

		// Contexts without a consumer or with an unavailable connection are skipped, not counted
		// as failures.
		Iterator<RTContext> it = ctx.getContextList().iterator();

		boolean atLeastOneStarted = false;
		MessagingException lastException = null;
		List<RTContext> failedContexts = new ArrayList<RTContext>();
		while (it.hasNext()) {
			RTContext rtContext = it.next();
			Consumer consumer = rtContext.getConsumer();
			if (consumer == null || !rtContext.isAvailable()) {
				// no consumer or connection is unavailable
				continue;
			}
			try {
				consumer.startListener();
				atLeastOneStarted = true;
			} catch (MessagingException e) {
				lastException = e;
				boolean restartSuccess = handleStartListenerException(
						rtContext, e);
				if (!restartSuccess) {
					// The context is marked unavailable before its reconnection request is sent
					// below.
					failedContexts.add(rtContext);
					rtContext.setAvailable(false);
				}
				// S_DESTINATION_IN_USE also yields true, so such a context counts as started even
				// though it was only handed to the connection manager for reconnection.
				atLeastOneStarted |= restartSuccess;
			}
		}
		// fail only if no consumer could be started
		if (!atLeastOneStarted && lastException != null) {
			// Throwing here leaves isListenerStarted false and skips the reconnection requests
			// below.
			throw lastException;
		}

		for (RTContext failedContext : failedContexts) {
			logger.warn("Connection has not been established for "
					+ failedContext.toString()
					+ ". Submitting for reconnection.");
			connectionManager.validateRTContext(failedContext);
		}

		isListenerStarted = true;

		if (logger.isEnabledFor(Level.DEBUG)) {
			logger.log(Level.DEBUG, "Started listener " + ctx.getServiceName());
		}
	}
	
	/**
	 * Handle an exception, which occurred during listener start
	 * @return true if error has been handled and the listener successfully started, false otherwise
	 * @throws MessagingException
	 */
	private boolean handleStartListenerException(RTContext rtContext,
			MessagingException e) throws MessagingException {
		Consumer consumer = rtContext.getConsumer();
		logger.warn(
				"Error while starting listener - " + consumer.getDestination()
						+ " "
						+ rtContext.getBindingContext().getTransportId(),
				e);
		// For a failed consumer creation, the resources are rebuilt once and the start is retried
		// once. Any further failure is reported as false.
		if (MessagingException.S_CONSUMER_CREATION_FAILED == e.getErrorCode()) {
			try {
				consumer.createResources(rtContext.getBindingContext());
				consumer.startListener();
			} catch (MessagingException me) {
				logger.error("Cannot create consumer resources", me);
				return false;
			}
			return true;
		} else if(e.getErrorCode() == MessagingException.S_DESTINATION_IN_USE) {
			// mark the context unavailable and request reestablishing of the connection
			rtContext.setAvailable(false);
			connectionManager.validateRTContext(rtContext);
			return true;
		}
		
		return false;
	}

	/**
	 * Recovers messages from transaction for all RTContexts
	 * 
	 * @throws MessagingException
	 */
	public void recoverSession() throws MessagingException {
		Iterator<RTContext> it = ctx.getContextList().iterator();

		while (it.hasNext()) {
			RTContext rtContext = it.next();
			Consumer consumer = rtContext.getConsumer();
			if (consumer == null || !rtContext.isAvailable()) {
				// no consumer or connection is unavailable
				continue;
			}
			// A recovery failure is logged and does not stop recovery of the remaining contexts.
			try {
				consumer.recoverSession();
			} catch (MessagingException e) {

				logger.log(
						Level.WARN,
						"Unable to recover session - "
								+ consumer.getDestination() + " "
								+ rtContext.getBindingContext().getTransportId(),
						e);
			}
		}

		if (logger.isEnabledFor(Level.DEBUG)) {
			logger.log(Level.DEBUG, "Session recovery completed for "
					+ ctx.getServiceName());
		}
	}
	
	/**
	 * Stop Listener, but do not stop Incoming Message Processor Thread.
	 * <p>
	 * The {@link ServiceContext} can use either sequential or concurrent listener stopping. 
	 * <p>
	 * If there are more than one resource associated to the service and stopping takes a long time (e.g. consumers
	 * are not processing messages, but remain connected to broker), you can configure the service to attempt concurrent stopping.
	 * The {@link ListenerStoppingAttributes} define a waiting time, which the main thread will be waiting for all the consumers to be stopped.
	 * If consumers cannot be stopped on time, connections will be disconnected in background.
	 */
	public synchronized void stopListener() throws MessagingException {
		if (!isListenerStarted) {
			return;
		}
		final Iterator<RTContext> it = ctx.getContextList().iterator();

		// In concurrent mode every context is handed to the pool, and each task counts down in its
		// finally block, so the latch reaches zero once every context has finished or failed.
		final CountDownLatch latch = new CountDownLatch(ctx.getContextList().size());
		final List<MessagingException> exceptions = Collections.synchronizedList(new ArrayList<MessagingException>(ctx.getContextList().size()));
		while (it.hasNext()) {
			final RTContext rtContext = it.next();
			// The context's reconnectable is taken out of the reconnection map before the listener
			// is stopped, whether the stop then runs serially or concurrently.
			Reconnectable removedReconnectable = connectionManager.getReconnectionMap().remove(rtContext.getId());
			if(logger.isDebugEnabled()) {
				logger.debug("Removed reconnectable: " + removedReconnectable);
			}
			// check if concurrent stopping is needed
			if(stoppingPool != null && !stoppingPool.isShutdown()) {
				if(logger.isDebugEnabled()) {
					logger.debug("Stopping listener concurrently for " + rtContext);
				}
				stoppingPool.execute(new Runnable() {
					
					public void run() {
						try {
							if(logger.isDebugEnabled()) {
								logger.debug("Started listener stopping for " + rtContext);
							}
							stopRTContext(rtContext);
							if(logger.isDebugEnabled()) {
								logger.debug("Stopped listener for " + rtContext);
							}
						} catch (MessagingException e) {
							logger.error("Listener stopping failed for " + rtContext, e);
							exceptions.add(e);
						} finally {
							latch.countDown();
						}
						
					}
				});
			} else { // or serially
				if(logger.isDebugEnabled()) {
					logger.debug("Stopping listener serially for " + rtContext);
				}
				stopRTContext(rtContext);
			}
		}
		// if we are in concurrent stopping mode, wait for all consumers to stop to let them stop listener
		// or fail to do so on time 
		if(stoppingPool != null) {
			try {
				// The result of await is ignored, so once the wait time passes the listener is
				// marked stopped even if some consumers are still stopping on pool threads. Only
				// the exceptions collected before the wait ended are reported.
				latch.await(ctx.getListenerStoppingAttributes().getWaitTime(), ctx.getListenerStoppingAttributes().getWaitTimeUnit());
				if(logger.isDebugEnabled()) {
					logger.debug("Stopping listener concurrently for " + ctx.getServiceName());
				}
			} catch (InterruptedException e) {
				logger.error("Listener stopping-related latch has been interrupted", e);
			}
			if(!exceptions.isEmpty()) {
				// throw an exception anyway
				throw exceptions.get(0);
			}
		}
		isListenerStarted = false;
	}

	/**
	 * Stops an {@link RTContext}
	 * @param rtContext
	 * @throws MessagingException
	 */
	private void stopRTContext(RTContext rtContext)
			throws MessagingException {
		// Connecting is cancelled before the availability check, because an unavailable context
		// would otherwise return early and keep connecting.
		if(rtContext.isConnecting()) {
			rtContext.stopConnecting();
		}
		Consumer consumer = rtContext.getConsumer();
		if (consumer == null || !rtContext.isAvailable()) {
			// no consumer or connection is unavailable
			return;
		}
		consumer.stopListener();
	}

	/**
	 * Stop Listener and Incoming Message Processor Thread
	 * 
	 * @throws MessagingException
	 */
	public synchronized void stop() throws MessagingException {

		stopListener();

		if (threadPool != null) {
			boolean isProcessing = false;
			int maxRetry = RETRY_ATTEMPTS;

			// Polls the handlers until none is processing. The loop sleeps at most RETRY_ATTEMPTS
			// + 1 times, so 301 × 100 ms gives about 30 s. After that, stop returns even if
			// messages are still being handled.
			do {
				isProcessing = false;

				Iterator<RTContext> it = ctx.getContextList().iterator();
				while (it.hasNext()) {
					RTContext rtContext = it.next();
					Consumer consumer = rtContext.getConsumer();
					if (consumer == null)
						continue;

					// The cast requires every consumer listener to be the MessageHandler installed
					// by setListener.
					MessageHandler handler = (MessageHandler) consumer
							.getMessageListener();
					if (handler == null)
						continue;
					isProcessing |= handler.isProcessing();
				}

				if (isProcessing) {
					try {
						Thread.sleep(SLEEP_TIME);
					} catch (InterruptedException e) {
						logger.log(Level.WARN, "Stop interrupted !");
						maxRetry = 0;
						// On interrupt, the method returns without waiting for in-flight messages.
						return;
					}
				}
			} while (isProcessing && maxRetry-- > 0);
		}
	}

	/**
	 * Set the Message Listener to be used
	 * 
	 * @param msgListener incoming message listener
	 */
	public synchronized void setListener(IMessageListener msgListener) {

		MessageHandlerBuilder factory = ctx.getMessageHandlerBuilder();

		if (!ctx.isModeSynchronous() && !ctx.isModePoll()
				&& ctx.getMessageListener() != null && msgListener != null) {
			// In listener mode, a listener of the same class as the registered one is ignored.
			// Synchronous and poll modes always replace it.
			if (ctx.getMessageListener().getClass()
					.equals(msgListener.getClass())) {
				if (logger.isEnabledFor(Level.INFO)) {
					logger.log(Level.INFO,
							"Listener has already been registered for "
									+ ctx.getServiceName());
				}
				return;
			}
		}

		ctx.setMessageListener(msgListener);

		// Use as error listener if none has been specified already
		if (ctx.getErrorListener() == null) {
			ctx.setErrorListener(msgListener);
		}

		logger.log(Level.INFO, "Setting message listener " + msgListener);

		Iterator<RTContext> it = ctx.getContextList().iterator();
		while (it.hasNext()) {
			RTContext rtContext = it.next();
			Consumer consumer = rtContext.getConsumer();
			if (consumer == null) {
				continue;
			}
			// Each context gets its own handler, built from its transport ID and counter.
			consumer.setMessageListener(factory.createMessageHandler(rtContext
					.getBindingContext().getTransportId(), msgListener,
					rtContext.getCounter()));
		}
	}

	/**
	 * Set the Timeout Listener to be used
	 * 
	 * @param timeoutListener timeout listener instance
	 * @throws MessagingException
	 */
	public synchronized void setTimeoutListener(TimeoutListener timeoutListener)
			throws MessagingException {

		// Timeout listeners apply only in asynchronous mode.
		if (!ctx.isModeASynchronous()) {
			throw new MessagingException(
					MessagingException.S_INVALID_METHOD_CALL,
					MessagingException.Severity.MODERATE,
					"Service is not in Asynchronous mode.");
		}

		ctx.setTimeoutListener(timeoutListener);

		logger.log(Level.INFO, "Setting timeout listener " + timeoutListener);
	}

	/**
	 * Receive a message synchronously
	 * @param messageId ID of message to receive. If null, the first received one will be returned
	 * @param timeoutInMillis timeout for receiving
	 * @return message context
	 * @throws MessagingException
	 */
	public MessageContext receive(String messageId, long timeoutInMillis) throws MessagingException {
		MessageContext mCtx = null;
		boolean failed = false;
		try {
			
			Future<MessageContext> future = threadPool.submit(new MessageReceiverCallable(this, messageId, timeoutInMillis));
			// The same timeout bounds both the receiving task and this wait. On timeout or
			// interrupt the method returns null and does not cancel the submitted task.
			mCtx = future.get(timeoutInMillis, TimeUnit.MILLISECONDS);
			
		} catch (InterruptedException e) {
			failed = true;
			logger.log(Level.WARN, "Wait thread interrupted!", e);
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			failed = true;
			logger.log(Level.WARN, "Execution Stopped!", e);
			// Other causes are only logged, and the method then returns null.
			if (e.getCause() instanceof MessagingException) throw (MessagingException) e.getCause();
		} catch (TimeoutException e) {
			failed = true;
			logger.log(Level.WARN, "Request timed out!", e);
		} catch(Exception e) {
			failed = true;
			throw new MessagingException(
					MessagingException.S_RECEIVE_FAILED,
			MessagingException.Severity.MODERATE,
			"Exception while receiving a message", e);
		} finally {
			if(failed) {
				MOMMetricsCollector.updateCommunicationError(ctx.getEndPoint(),
						ctx.getServiceName(), ctx.getRole(), "receive");
			}
		}
		return mCtx;
	}

	/**
	 * Pick message from store of messages to be exchanged. Wait for the message
	 * to arrive for the specified timeout
	 * 
	 * @param msgEnv message associated with request
	 * @param timeoutInMillis time in milliseconds to wait for response
	 * @return Received message context.
	 * @throws MessagingException
	 */
	public MessageEnvelope receive(MessageEnvelope msgEnv,
			long timeoutInMillis) throws MessagingException {

		final boolean trace = logger.isEnabledFor(Level.DEBUG);

		MessageEnvelope respEnv = null;
		MessageContextImpl requestCtx = msgEnv.getMessageContext();

		try {

			if (trace) {
				logger.log(Level.DEBUG,
						"Rx - " + requestCtx.getMessageID() + "/"
								+ msgEnv.getKey() + ":" + timeoutInMillis
								+ " for response ");
			}
			respEnv = msgEnv.getExchanger().exchange(msgEnv,
					timeoutInMillis, TimeUnit.MILLISECONDS);

			return respEnv;
		} catch (TimeoutException e) {
			// The request is expired by ID on timeout, so a response that arrives late is handled
			// by the expiration handler.
			if (ctx.getExpirationHandler() != null
					&& requestCtx.getMessageID() != null) {
				ctx.getExpirationHandler().expire(requestCtx.getMessageID());
			}
			MOMMetricsCollector.updateTimeout(ctx.getEndPoint(),
					ctx.getServiceName(), ctx.getRole(), "receive");
			throw new MessagingException(MessagingException.S_RECEIVE_TIMED_OUT,
					MessagingException.Severity.MODERATE,
					"Timeout while receive a message", e);
		} catch (Exception e) {
			MOMMetricsCollector.updateCommunicationError(ctx.getEndPoint(),
					ctx.getServiceName(), ctx.getRole(), "receive");
			throw new MessagingException(
					MessagingException.S_RECEIVE_FAILED,
					MessagingException.Severity.MODERATE,
					"Exception while receiving a message", e);
		}
	}

	/**
	 * Blocking synchronous receive
	 * 
	 * @param timeout time in milliseconds to wait for a message
	 * @return Received message context.
	 * @throws MessagingException
	 */
	@Deprecated
	public MessageContext receive(long timeout) throws MessagingException {

		/**
		 * Store incoming message
		 */
		MessageContextImpl mCtx = new MessageContextImpl();

		/**
		 * Wrap incoming and outgoing messages as part of a message envelope
		 */
		MessageEnvelope msgEnv = new MessageEnvelope(mCtx);

		// Without this check, peek below would return null and cause a NullPointerException.
		if (ctx.getContextList().isEmpty()) {
			throw new MessagingException(
					MessagingException.S_CONTEXT_NOT_INITIALIZED,
					MessagingException.Severity.CRITICAL,
					"Service has not been initialized");
		}
		MessageConsumer messageConsumer = null;

		try {

			// Only the first context is used. A fresh JMS consumer is created and closed on every
			// call.
			RTContext rtCtx = ctx.getContextList().peek();
			Consumer consumer = rtCtx.getConsumer();

			messageConsumer = consumer.createConsumer(rtCtx.getBindingContext(),
					consumer.getMessageSelector());

			Message message = messageConsumer.receive(timeout);

			// On timeout the message is null and an empty context is returned, never null.
			if (message != null) {
				ctx.getReceiveTransformer().onMessageIn(message, msgEnv, ctx);
			}
		} catch (JMSException e) {
			MOMMetricsCollector.updateCommunicationError(ctx.getEndPoint(),
					ctx.getServiceName(), ctx.getRole(), "receive");
			throw new MessagingException(
					MessagingException.S_RECEIVE_FAILED,
					MessagingException.Severity.MODERATE,
					"Exception while receiving a message", e);
		} finally {
			try {
				if (messageConsumer != null) {
					messageConsumer.close();
				}
			} catch (JMSException e1) {
				// An exception thrown here replaces any exception already propagating from the try
				// block.
				throw new MessagingException(
						MessagingException.S_CONSUMER_CLOSE_FAILED,
						MessagingException.Severity.MINOR,
						"Consumer could not be closed", e1);
			}
		}

		return mCtx;
	}

	/**
	 * Return the Service Context of the consumer
	 * 
	 * @return service context
	 */
	ServiceContext getServiceContext() {
		return ctx;
	}

	/**
	 * Return if Listener Started / Poller Started
	 * 
	 * @return whether listener started
	 */
	public boolean isListenerStarted() {
		return isListenerStarted;
	}

	/**
	 * Initialise Consumer
	 */
	private void createResources() {

		final boolean trace = logger.isEnabledFor(Level.DEBUG);

		int minSize = ctx.getConsumerServiceSchema().getServiceAttributes().
				getServiceOptions().getDestReceiveAttrs().getMinConsumerThreadCount();
		int maxSize = ctx.getConsumerServiceSchema().getServiceAttributes().
				getServiceOptions().getDestReceiveAttrs().getMaxConsumerThreadCount();
		if (trace) {
			logger.log(Level.DEBUG,
					"Creating Consumer thread pool  with minSize " + minSize
							+ " and maxSize " + maxSize);
		}

		// The SynchronousQueue stores nothing, so each task is handed directly to a thread and the
		// pool grows up to maxSize.
		threadPool = new BlockingThreadPoolExecutor(minSize, maxSize,
				MOMDefaults.DEFAULT_THREAD_KEEPALIVE, TimeUnit.MILLISECONDS,
				new SynchronousQueue<Runnable>(),
				new DefaultThreadFactory(ctx.getServiceName()
						+ " - MOM Consumer Thread "));
		
		if(ctx.getListenerStoppingAttributes().isConcurrent()) {
			// Holds at most one thread per context in the list at construction time. The
			// SynchronousQueue has no capacity, so each stop task goes straight to its own thread.
			// Idle threads end after 60 s because the core size is 0.
			stoppingPool = new ThreadPoolExecutor(0, ctx.getContextList().size(),
					60000, TimeUnit.MILLISECONDS,
					new SynchronousQueue<Runnable>(),
					new DefaultThreadFactory(ctx.getServiceName()
							+ " - MOM Listener Stopping Thread "));
		}

		// The first pool-usage alert can fire only after one full interval from construction.
		lastThreadPoolMonitorTime = System.currentTimeMillis();
		if (trace) {
			logger.log(Level.DEBUG, "Created Consumer thread pool");
		}

		if (logger.isEnabledFor(Level.INFO)) {
			logger.log(Level.INFO, "Consumer createResources completed ");
		}
	}

	/**
	 * Fired when message expires
	 */
	public void onExpiration(final Expirable expirable) {
		if (ctx.getTimeoutListener() == null) {
			return;
		}

		if (threadPool == null) {
			return;
		}

		threadPool.execute(new Runnable() {
			public void run() {
				// The cast requires every expirable passed in to be a MessageEnvelope. The timeout
				// listener runs on a consumer pool thread, not on the thread that detected expiry.
				MessageContext msgCtx = ((MessageEnvelope) expirable).getMessageContext();

				ctx.getTimeoutListener().onTimeout(msgCtx);
			}
		});
	}

	/**
	 * Closes the facade, topics, queues, etc
	 * @throws MessagingException 
	 */
	public synchronized void close() throws MessagingException {
		try {
			if (threadPool != null && !threadPool.isShutdown()) {
				// shutdown does not wait, so consumers are closed below while submitted tasks may
				// still be running.
				threadPool.shutdown();
			}
			if(stoppingPool != null && !stoppingPool.isShutdown()) {
				stoppingPool.shutdown();
			}
		} catch(SecurityException se) {
			throw new MessagingException(MessagingException.S_CONSUMER_THREADPOOL_SHUTDOWN_FAILED, 
					MessagingException.Severity.MINOR, "Error during service shutdown", se);
		}
		Iterator<RTContext> it = ctx.getContextList().iterator();
		while (it.hasNext()) {
			RTContext rtContext = it.next();
			Consumer c = rtContext.getConsumer();
			if (c == null) {
				continue;
			}
			
			c.close();
			
		}
	}

	/**
	 * @return the stoppingPool
	 */
	ThreadPoolExecutor getStoppingPool() {
		return stoppingPool;
	}

	/**
	 * @return the consumerPool
	 */
	BlockingThreadPoolExecutor getConsumerPool() {
		return threadPool;
	}

	public void alertReceiverPoolUsage()
	{
		if (threadPool != null)
		{
			// Checks at most once per alertTimeInterval. The timestamp is reset after each check,
			// whether or not an alert was sent.
			if (System.currentTimeMillis() - lastThreadPoolMonitorTime > alertTimeInterval)
			{
				double maxPoolSize = threadPool.getMaximumPoolSize();
				// Doubles avoid integer division. For example, with a maximum of 20 and 4
				// available, 16/20 = 0.8, and at a threshold of 0.8 an alert is sent.
				double curPoolSize = maxPoolSize - threadPool.getAvailableCount();
				if ((curPoolSize / maxPoolSize) >= alertThreshold)
				{
					String errorMsg = " Receiver Thread Pool over " + alertThreshold*100. + "% used."
							+ " Factor=(" + curPoolSize
							+ "/" + maxPoolSize +") for service "
							+ ctx.getServiceName();
					// The alert text is only logged at DEBUG. It reaches other parties only
					// through alertPublisher.
					logger.log(Level.DEBUG, errorMsg);
					alertPublisher.sendAlert(
						new ThreadPoolAlertImpl(
								ctx.getServiceName(),
								MessagingException.S_RECEIVE_POOL_OVER_THRESHOLD,
								errorMsg,
								MessagingException.Severity.WARNING,
								System.currentTimeMillis(),
								threadPool.getCorePoolSize(),
								threadPool.getMaximumPoolSize(),
								(int)curPoolSize
						)
					);
				}
				lastThreadPoolMonitorTime =System.currentTimeMillis();
			}
		}
	}



}

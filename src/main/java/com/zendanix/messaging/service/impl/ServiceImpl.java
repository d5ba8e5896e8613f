/*
 * Builds one messaging service from a ServiceSchema and runs it. The constructor fills a
 * ServiceContext, picks load balancers, and creates a ProducerFacade and/or ConsumerFacade
 * depending on the context's direction bits. A volatile state field moves through STOPPED,
 * STARTING, RUNNING and STOPPING; the lifecycle methods change it under the object lock, and most
 * operations check it first through isState. Sends wrap the message in a MessageEnvelope and pass
 * it to the producer, and sendAndReceive then waits on the consumer for whatever time is left.
 * notify rebuilds the producer and consumer of each runtime context bound to a given binding
 * context and revalidates it.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.config.ConfigurationManager;
import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.config.MOMConstants.LoadBalancerType;
import com.zendanix.messaging.config.MOMConstants.Role;
import com.zendanix.messaging.config.MOMDefaults;
import com.zendanix.messaging.config.ServiceSchema;
import com.zendanix.messaging.config.Transformation;
import com.zendanix.messaging.logging.MOMMetricsCollector;
import com.zendanix.messaging.service.ErrorListener;
import com.zendanix.messaging.service.IMessageListener;
import com.zendanix.messaging.service.LateResponseListener;
import com.zendanix.messaging.service.MessageContext;
import com.zendanix.messaging.service.Service;
import com.zendanix.messaging.service.TimeoutListener;
import com.zendanix.messaging.service.status.ConnectionStatus;
import com.zendanix.messaging.service.status.ServiceStatus;
import com.zendanix.messaging.transform.TransformerFactory;
import com.zendanix.messaging.util.BlockingThreadPoolExecutor;
import com.zendanix.messaging.util.ExpirationHandler;
import com.zendanix.messaging.util.MessagingException;
import com.zendanix.messaging.util.MessagingException.Severity;
import com.zendanix.messaging.util.ModuloIndexer;
import com.zendanix.messaging.util.ServiceStatFactory;
import com.zendanix.messaging.util.StatCollector;
import com.zendanix.messaging.util.UniqueIDGenerator;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ServiceImpl implements Service
{
	private final static Logger logger = Logger.getLogger(ServiceImpl.class.getName());
	/**
	 * Shared runtime context: the producer facade, consumer facade and MessageHandlerBuilder are
	 * all built with this same instance, so settings written here are the ones they work with.
	 */
	protected ServiceContext ctx;
	protected ProducerFacade producer;
	protected ConsumerFacade consumer;
	/**
	 * Volatile because send, receive and getState read it without the lock, while start and stop
	 * write it inside synchronized methods.
	 */
	protected volatile State state = State.STOPPED;
	
	/**
	 * Counting load balancers are registered here under the service name in the constructor, and
	 * destroy unregisters them under the same name.
	 */
	private CountingLoadBalancerRegistry clbRegistry;
	private ConfigurationManager configurationManager;
	private ServiceContextResolver serviceContextResolver;
	private ConnectionManager connectionManager;
	
	/**
	 * A null name is rejected before anything is built. Every later failure is caught below,
	 * recorded as a create failure metric when ctx exists, and rethrown as a MessagingException.
	 */
	ServiceImpl(String serviceName, Role role, Mode mode, ServiceSchema svcSchema, CountingLoadBalancerRegistry countingLoadBalancerRegistry, ServiceContextResolver serviceContextResolver,
			AlertPublisher alertPublisher, ConnectionManager connectionManager,DestinationManager destinationManager, String managerName,ConfigurationManager configurationManager) throws MessagingException
	{
		if(serviceName == null)
		{
			throw new MessagingException(MessagingException.S_INVALID_SERVICE_DETAILS, Severity.CRITICAL, "Invalid Arguments - service name cannot be null");
		}
		this.configurationManager  = configurationManager;
		this.clbRegistry = countingLoadBalancerRegistry;
		this.connectionManager = connectionManager;
		try
		{
			this.ctx = new ServiceContext(managerName, serviceName, role, mode, svcSchema);	
			// A multi-reply service is accepted only in asynchronous mode.
			if (ctx.isMultiReply() && !ctx.isModeASynchronous())
			{
				throw new MessagingException(MessagingException.S_INVALID_SERVICE_DETAILS, Severity.CRITICAL, "Invalid mode - Service can only be created in asynchronous mode");
			}
			
			// For direction 3 in asynchronous mode, a negative receive timeout fails construction;
			// zero passes this check.
			if (ctx.getDirection() == 3 && ctx.isModeASynchronous() && svcSchema.getServiceAttributes().getRecvTimeOutInMilliSeconds() < 0)
			{
				throw new MessagingException(MessagingException.S_INVALID_SERVICE_DETAILS, Severity.CRITICAL, "Invalid receive timeout specified for asynchronous mode");
			}

			ctx.setUniqueID(new UniqueIDGenerator().getUniqueID());

			// Batch reply is decided only when receive attributes exist. The selector is compared
			// with "batchReply" ignoring case, so "BATCHREPLY" also turns it on.
			if (svcSchema.getServiceAttributes().getServiceOptions().getDestReceiveAttrs()!= null)
			{
				ctx.setBatchReply("batchReply".equalsIgnoreCase(svcSchema.getServiceAttributes().getServiceOptions().getDestReceiveAttrs().getSelector()));
			}
			
			this.serviceContextResolver = serviceContextResolver;	
			// Fills ctx with its runtime contexts. The load balancers below are built from
			// ctx.getContextList(), so this call must come before them.
			serviceContextResolver.addRTContexts(svcSchema, ctx);

			if (logger.isEnabledFor(Level.INFO))
			{
				logger.log(Level.INFO, "Consumer context - " + svcSchema.getServiceAttributes().getServiceOptions().getDestReceiveAttrs());
				logger.log(Level.INFO, "Producer context - " + svcSchema.getServiceAttributes().getServiceOptions().getDestSendAttrs());
			}
			
			// The threshold is stored under the key compressionThreshold in a class-level field of
			// Transformation, so each service constructed replaces the value written by the one
			// before.
			Transformation.transformerProperties.put("compressionThreshold", 
					String.valueOf(svcSchema.getServiceAttributes().getServiceOptions().getDestSendAttrs().getCompressionThresholdInBytes()));
			
			ctx.setSendTransformer(TransformerFactory.getMessageTransformer(ctx.getSendTransformationType()));
			ctx.setReceiveTransformer(TransformerFactory.getMessageTransformer(ctx.getReceiveTransformationType()));
			ctx.setTimeout(svcSchema.getServiceAttributes().getRecvTimeOutInMilliSeconds());
			
			// At most one of lb and cLb is set by the switch. ctxLB is set there only for
			// CONTEXT_FAILOVER and otherwise gets a role-based default below.
			if ((ctx.getDirection() & MOMConstants.SEND) == MOMConstants.SEND)
			{
				ProducerLoadBalancer<String> ctxLB = null;
				ProducerLoadBalancer<ModuloIndexer> lb = null;
				CountingLoadBalancer cLb = null;
				
				switch (svcSchema.getServiceAttributes().getServiceOptions().getDestSendAttrs().getLoadBalancerType())
				{
					// A provider with COUNTING only gets a warning and is still built. The
					// registry timer is started before the balancer is registered under this
					// service's name.
					case COUNTING:
						if (ctx.getRole() == Role.PROVIDER)
						{
							logger.warn("Usage of COUNTING load balancer is strongly discouraged with provider service; configuration is not supported.");
						}
						
						cLb = new CountingLoadBalancer(ctx.getContextList(), ctx.getCountingLBThreshold(), ctx.getCountingLBSortingFactor());
						this.clbRegistry.startTimer();
						this.clbRegistry.registerCountingLoadBalancer(serviceName, cLb);
						break;
					case FAILOVER:
						lb = new FailoverLoadBalancer<ModuloIndexer>(ctx.getContextList());
						ctx.setSendLoadBalancerType(LoadBalancerType.FAILOVER);
						break;
					// CONTEXT_ROUNDROBIN falls through, so both types build a plain round-robin
					// balancer and record ROUNDROBIN in ctx.
					case CONTEXT_ROUNDROBIN:
					case ROUNDROBIN:
						lb = new RoundRobinLoadBalancer<ModuloIndexer>(ctx.getContextList());
						ctx.setSendLoadBalancerType(LoadBalancerType.ROUNDROBIN);
						break;
					// Only a provider may use CONTEXT_FAILOVER. A consumer gets a
					// MessagingException, which the catch below rethrows unchanged.
					case CONTEXT_FAILOVER:
						if (ctx.getRole() == Role.PROVIDER)
						{
							ctxLB = new FailoverReplyContextLoadBalancer(ctx.getContextList());
							ctx.setSendLoadBalancerType(LoadBalancerType.CONTEXT_FAILOVER);
						}
						else
						{
							throw new MessagingException(MessagingException.S_INVALID_SERVICE_DETAILS, Severity.CRITICAL, "CONTEXT_FAILOVER load balancer mustn't be used with consumer service");
						}
						break;
				}
				
				// Default context balancer: reply contexts for a provider, request contexts for
				// any other role.
				if (ctxLB == null)
				{
					if(ctx.getRole() ==  Role.PROVIDER)
					{
						ctxLB = new ReplyContextLoadBalancer(ctx.getContextList());
					}
					else
					{
						ctxLB = new RequestContextLoadBalancer(ctx.getContextList());
					}
				}
				
				// lb and cLb can be null here, depending on which switch case ran.
				this.producer = new ProducerFacade(ctx, lb, ctxLB, cLb, alertPublisher, connectionManager,destinationManager,configurationManager);
			}
			

			if ((ctx.getDirection() & MOMConstants.RECEIVE) == MOMConstants.RECEIVE)
			{
				this.consumer = new ConsumerFacade(ctx, alertPublisher, connectionManager,configurationManager);
				// The handler builder gets the producer field, which is still null when the
				// service cannot send.
				ctx.setMessageHandlerBuilder(new MessageHandlerBuilder(this, producer,consumer,configurationManager.isStatisticsEnabled()));
				
				// consumer service in sync mode receives without a listener
				if (role == Role.CONSUMER && mode == Mode.SYNCHRONOUS)
				{
					this.consumer.setListener(null);
				}
			}

			// Expiration handling is set up only for direction 3.
			if (ctx.getDirection() == 3)
			{
				// The property defaults to "true". Expiration is enabled only when both the
				// property and the context's async message map flag are true.
				boolean enableExpiration = configurationManager.getPropertiesManager().getBooleanProperty("mom.message.asyncCorrelation.enable","true");
				
				enableExpiration = enableExpiration && ctx.isUseAsyncMessageMap();

				// An asynchronous provider gets an expiration handler only when expiration is
				// enabled.
				if ((ctx.getRole() == Role.PROVIDER) && ctx.isModeASynchronous() && enableExpiration)
				{

					@SuppressWarnings("rawtypes")
					ExpirationHandler<MessageEnvelope> expirationHandler = new ExpirationHandler();
					ctx.setExpirationHandler(expirationHandler);
				}
				// A synchronous consumer always gets a handler. An asynchronous consumer gets one
				// only if expiration is enabled. For example, a synchronous consumer with the
				// property set to false still gets one.
				if ((ctx.getRole() == Role.CONSUMER) && (ctx.isModeSynchronous() || (ctx.isModeASynchronous() && enableExpiration)))
				{
					@SuppressWarnings("rawtypes")
					ExpirationHandler<MessageEnvelope> expirationHandler = new ExpirationHandler();
					ctx.setExpirationHandler(expirationHandler);
				}
			}
			
			// collect stats only if stats collection is enabled
			if (configurationManager.isStatisticsEnabled())
			{
				// register service stat with collector
				StatCollector svcStat = ServiceStatFactory.getServiceStat(serviceName);
				// A per-service stat collector, looked up by service name, is attached only when
				// statistics are enabled.
				ctx.setStatCollector(svcStat);
			}
						
			// Runs after producer and consumer are assigned, so the status alerts reach a service
			// whose facades already exist.
			this.connectionManager.alertAllConnectionStatus(this);
				
			logger.log(Level.INFO, "Created service " + ctx.getServiceName());
		}
		catch(MessagingException me)
		{
			logger.log(Level.WARN, serviceName + " - Service could not be created");
			if (ctx != null)
			{
				// ctx is still null if the ServiceContext constructor threw, and then no metric
				// can be recorded.
				MOMMetricsCollector.serviceUnavailable(ctx.getEndPoint(), ctx.getServiceName(), ctx.getRole(), "create");
			}
			
			throw me;
		}
		catch(Exception e)
		{
			logger.log(Level.WARN, serviceName + " - Service could not be created");
			if (ctx != null)
			{
				MOMMetricsCollector.serviceUnavailable(ctx.getEndPoint(), ctx.getServiceName(), ctx.getRole(), "create");
			}
			
			// Any non-messaging exception is wrapped as a creation failure, keeping the original
			// as the cause.
			throw new MessagingException(MessagingException.S_SERVICE_CREATION_FAILED, Severity.CRITICAL,  serviceName + " - Service could not be created", e);
		}
	}

	/**
	 * Returns at once if already RUNNING. Any failure puts the state back to STOPPED so start can
	 * be called again.
	 */
	public synchronized void start() throws MessagingException
	{
		if (state == State.RUNNING)
		{
			return;
		}

		// Readers that do not take the lock see STARTING here, so send and receive reject calls
		// until RUNNING is set.
		state = State.STARTING;
		// validate
		if ((((ctx.getDirection() & MOMConstants.RECEIVE) == MOMConstants.RECEIVE) && ((ctx.getMode() == Mode.ASYNCHRONOUS) && (ctx.getMessageListener() == null))))
		{
			// An asynchronous receiving service needs a message listener before it can start.
			logger.log(Level.WARN, "MessageListener is not set.");
			state = State.STOPPED;
			throw new MessagingException(MessagingException.S_LISTENER_NOT_SET, Severity.CRITICAL, "MessageListener is not set");
		}

		// start listeners
		if ((ctx.getDirection() & MOMConstants.RECEIVE) == MOMConstants.RECEIVE)
		{
			try
			{
				// The consumer listener starts before the expiration handler, so a listener
				// failure leaves the handler untouched.
				consumer.startListener();
			}
			catch(MessagingException me)
			{
				logger.log(Level.WARN, me.getUniqueId() + me.getMessage(), me.getCause());
				state = State.STOPPED;
				throw me;
			}
		}

		// start expiration thread
		if (ctx.getExpirationHandler() != null)
		{
			// The consumer is attached as expiration listener only when a timeout listener is set;
			// the handler starts either way.
			if (ctx.getTimeoutListener() != null)
			{
				ctx.getExpirationHandler().setExpirationListener(consumer);
			}
			ctx.getExpirationHandler().start();
		}

		state = State.RUNNING;
		
		logger.log(Level.INFO, "Started service " + ctx.getServiceName());
	}

	/**
	 * Does nothing unless RUNNING, so calling it twice, or calling it on a service that never
	 * started, is harmless.
	 */
	public synchronized void stop() throws MessagingException
	{
		if (state != State.RUNNING)
		{
			return;
		}

		// Stopping state lets other threads know what's going on
		state = State.STOPPING;

		if ((ctx.getDirection() & MOMConstants.RECEIVE) == MOMConstants.RECEIVE)
		{
			try
			{
				consumer.stop();
			}
			catch(MessagingException me)
			{
				logger.log(Level.WARN, me.getUniqueId() + me.getMessage(), me.getCause());
				// If the consumer cannot stop, the state goes back to RUNNING and the expiration
				// handler keeps running, so stop can be retried.
				state = State.RUNNING;
				throw me;
			}
		}

		// stop message timeout handler
		if (ctx.getExpirationHandler() != null)
		{
			// The listener is detached before stopping, so the stopping handler no longer calls
			// back into the consumer.
			ctx.getExpirationHandler().setExpirationListener(null);
			ctx.getExpirationHandler().stop();
		}

		state = State.STOPPED;
		
		if (logger.isEnabledFor(Level.DEBUG))
		{
			logger.log(Level.DEBUG, "Stop service " + ctx.getServiceName());
		}
	}

	/**
	 * Restarts only the consumer listener of a service that is already RUNNING. Unlike start, a
	 * failure here leaves the state unchanged.
	 */
	public synchronized void startListener() throws MessagingException
	{
		isState(State.RUNNING);

		// validate
		if ((((ctx.getDirection() & MOMConstants.RECEIVE) == MOMConstants.RECEIVE) && ((ctx.getMode() == Mode.ASYNCHRONOUS) && (ctx.getMessageListener() == null))))
		{
			logger.log(Level.WARN, "MessageListener is not set.");
			throw new MessagingException(MessagingException.S_LISTENER_NOT_SET, Severity.CRITICAL, "MessageListener is not set");
		}

		if ((ctx.getDirection() & MOMConstants.RECEIVE) == MOMConstants.RECEIVE)
		{
			try
			{
				consumer.startListener();
			}
			catch(MessagingException me)
			{
				logger.log(Level.WARN, me.getUniqueId() + me.getMessage(), me.getCause());
				throw me;
			}
		}
		logger.log(Level.INFO, "Started listener for service " + ctx.getServiceName());
	}

	/**
	 * Stops message delivery but keeps the service RUNNING, so sends still work and startListener
	 * can resume delivery.
	 */
	public synchronized void stopListener() throws MessagingException
	{
		isState(State.RUNNING);

		if ((ctx.getDirection() & MOMConstants.RECEIVE) == MOMConstants.RECEIVE)
		{
			try
			{
				consumer.stopListener();
			}
			catch(MessagingException me)
			{
				logger.log(Level.WARN, me.getUniqueId() + me.getMessage(), me.getCause());
				throw me;
			}
		}
		
		logger.log(Level.DEBUG, "Stopped listener for service - " + ctx.getServiceName());
	}

	/**
	 * Does not check or change state. The nested finally closes the producer even when
	 * consumer.close throws, and the outer finally destroys the expiration handler in every case.
	 */
	public synchronized void destroy() throws MessagingException
	{
		try
		{
			try
			{
				if (consumer != null)
				{
					consumer.close();
				}
			}
			finally
			{
				if (producer != null)
				{
					// Unregister the countingLoadBalancer from registry
					if (LoadBalancerType.COUNTING.equals(ctx.getProducerServiceSchema().getServiceAttributes().getServiceOptions().getDestSendAttrs().getLoadBalancerType()))
					{
						clbRegistry.unRegisterCountingLoadBalancer(ctx.getServiceName());
					}
					
					producer.close();
				}
			}
		}
		catch(MessagingException me)
		{
			logger.log(Level.WARN, me.getUniqueId() + me.getMessage(), me.getCause());
			throw me;
		}
		finally
		{
			if (ctx.getExpirationHandler() != null)
			{
				ctx.getExpirationHandler().destroy();
			}
		}
		
		if (logger.isEnabledFor(Level.INFO))
		{
			logger.log(Level.INFO, "Destroying service " + getServiceName());
		}
	}

	/**
	 * Checks run in this order: synchronous or poll consumers are refused, then a null listener,
	 * then a state other than STOPPED, then a service that cannot receive.
	 */
	public synchronized void setListener(IMessageListener msgListener) throws MessagingException
	{
		if ((this.ctx.getRole() == Role.CONSUMER && this.ctx.isModeSynchronous()) || (this.ctx.getRole() == Role.CONSUMER && this.ctx.isModePoll()) ) 
		{
			logger.log(Level.WARN, "Service is not in a valid configuration for the operation");
			throw new MessagingException(MessagingException.S_INVALID_OPERATION, Severity.CRITICAL, "Service is not in a valid configuration for the operation");
		}
		
		if (msgListener == null)
		{
			logger.log(Level.WARN, "Invalid MessageListener! " + msgListener);
			throw new MessagingException(MessagingException.S_INVALID_LISTENER, Severity.CRITICAL, "MessageListener is not valid: " + msgListener);
		}

		isState(State.STOPPED);
		isSupported(MOMConstants.RECEIVE);
		
		this.consumer.setListener(msgListener);
	}
	
	/**
	 * Unlike the other listener setters, this one does not check state, so it can be replaced
	 * while the service runs. It requires direction 3 and the consumer role.
	 */
	public synchronized void setLateResponseListener(LateResponseListener listener) throws MessagingException
	{
		isSupported((byte) 3);

		// Only consumer service has the valid ctx for the operation
		if (this.ctx.getRole() != Role.CONSUMER)
		{
			logger.log(Level.WARN, "Not a consumer service");
			throw new MessagingException(MessagingException.S_INVALID_METHOD_CALL, Severity.CRITICAL, "Service is not in a valid role for the operation - not a consumer service");
		}

		this.ctx.setLateResponseListener(listener);
	}
	
	/**
	 * Must be called while STOPPED. start reads ctx.getTimeoutListener() to decide whether the
	 * consumer is attached to the expiration handler.
	 */
	public synchronized void setTimeoutListener(TimeoutListener timeoutListener) throws MessagingException
	{
		// Only consumer service has the valid ctx for the operation
		if (this.ctx.getRole() != Role.CONSUMER)
		{
			logger.log(Level.WARN, "Not a consumer service");
			throw new MessagingException(MessagingException.S_INVALID_METHOD_CALL, Severity.CRITICAL, "Service is not in a valid role for the operation - not a consumer service");
		}
		isState(State.STOPPED);
		isSupported((byte) 3);
		
		this.consumer.setTimeoutListener(timeoutListener);
	}
	
	/**
	 * Can be set only while STOPPED. It is stored in ctx, where every component holding the
	 * context can reach it.
	 */
	public synchronized void setErrorListener(ErrorListener errorListener) throws MessagingException
	{
		isState(State.STOPPED);
		this.ctx.setErrorListener(errorListener);
	}
	
	public IMessageListener getListener()
	{
		return this.ctx.getMessageListener();
	}

	public LateResponseListener getLateResponseListener()
	{
		return this.ctx.getLateResponseListener();
	}
	
	// is the application thread
	public String send(final MessageContext message, long sendTimeout) throws MessagingException
	{
		// A receive timeout of 0 and a thread from the pool are always passed here.
		return send(message, sendTimeout,0, true);
	}

	@Override
	public String sendWithReceiveTimeOut(final MessageContext message,
			long recvTimeout) throws MessagingException
	{
		// Only an asynchronous service accepts this call, and the timeout must be positive. For
		// example, 5000 becomes send(message, 5000, 5000, true), used as both send and receive
		// timeout.
		isMode(Mode.ASYNCHRONOUS);
		if (recvTimeout <=0)
		{
			throw new MessagingException(MessagingException.S_OPERATION_NOT_SUPPORTED, Severity.CRITICAL, "The operation does not support receive timeout <= 0");
		}
		
		return send(message, recvTimeout,recvTimeout, true);
	}

	public String send(final MessageContext message) throws MessagingException
	{
		// Uses MOMDefaults.DEFAULT_SEND_TIME as the send timeout and 0 as the receive timeout.
		return send(message, MOMDefaults.DEFAULT_SEND_TIME,0, true);
	}

	/**
	 * The start time is taken before the state and direction checks, so the producer measures the
	 * whole call from entry.
	 */
	private String send(final MessageContext message, long sendTimeout,long rtTimeout,boolean useThreadFromPool) throws MessagingException
	{
		// mark the start time of this send operation
		long sendStartTime = System.currentTimeMillis();
		try
		{
			isState(State.RUNNING);
			isSupported(MOMConstants.SEND);

			// The cast requires a MessageContextImpl. Any other implementation causes a
			// ClassCastException, which the catch below does not log.
			MessageEnvelope msgEnv = new MessageEnvelope((MessageContextImpl) message);
			return producer.processSend(msgEnv, sendTimeout,rtTimeout,useThreadFromPool,sendStartTime);
		}
		catch(MessagingException me)
		{
			logger.log(Level.WARN, me.getUniqueId() + me.getMessage(), me.getCause());
			throw me;
		}
	}

	// is the application thread, provider does not support
	public MessageContext receive(String messageId, long timeout) throws MessagingException
	{
		if (this.ctx.getRole() != Role.CONSUMER)
		{
			logger.log(Level.WARN, "Role is not consumer for this operation.");
			throw new MessagingException(MessagingException.S_INVALID_METHOD_CALL, Severity.CRITICAL, "This operation is not valid for a provider service");
		}
		if (this.ctx.getMode() != Mode.POLL)
		{
			logger.log(Level.WARN, "Service is not in the poll mode.");
			throw new MessagingException(MessagingException.S_INVALID_OPERATION, Severity.CRITICAL, "Service is not in the poll mode.");
		}

		isState(State.RUNNING);
		isSupported(MOMConstants.RECEIVE);

		try
		{
			return consumer.receive(messageId, timeout);
		}
		catch(MessagingException me)
		{
			logger.log(Level.WARN, me.getUniqueId() + me.getMessage(), me.getCause());
			throw me;
		}
	}

	/**
	 * Always throws, whatever the timeout.
	 */
	@Deprecated
	public MessageContext receive(long timeout) throws MessagingException
	{
		throw new MessagingException(MessagingException.S_OPERATION_NOT_SUPPORTED, Severity.CRITICAL, "Operation not supported");
	}
	
	// is the application thread
	public MessageContext sendAndReceive(MessageContext message, long timeoutInMillis) throws MessagingException
	{
		// Only zero is rejected at this point; a negative timeout goes on to processSend.
		if (timeoutInMillis == 0)
		{
			throw new MessagingException(MessagingException.S_OPERATION_NOT_SUPPORTED, Severity.CRITICAL, "Synchronous send-receive does not support timeout=0");
		}
		
		// mark the start time of this send operation
		long sendStartTime = System.currentTimeMillis();
		isState(State.RUNNING);
		isSupported((byte) 3);

		MessageEnvelope respEnv = null;

		// Only consumer service has the valid ctx for the operation
		if (this.ctx.getRole() != Role.CONSUMER)
		{
			throw new MessagingException(MessagingException.S_INVALID_OPERATION, Severity.CRITICAL, "Service is not in a valid role for the operation - not a consumer service");
		}

		if (!this.ctx.isModeSynchronous())
		{
			throw new MessagingException(MessagingException.S_INVALID_OPERATION, Severity.CRITICAL, "Service has to be in synchronous mode for this operation.");
		}

		// The record returned here is passed to postTransaction in the finally block, so the call
		// is closed out on success and on failure alike.
		Object metricsRecord = MOMMetricsCollector.preTransaction(ctx.getEndPoint(), ctx.getServiceName(), ctx.getRole(), "sendRcv", message.getMessageLength());
		try
		{
			long startTime = System.currentTimeMillis();
			String messageId = null;
			MessageEnvelope msgEnv = new MessageEnvelope((MessageContextImpl) message);			
			messageId = producer.processSend(msgEnv, timeoutInMillis,timeoutInMillis, true,sendStartTime);
			if (messageId == null)
			{
				throw new MessagingException(MessagingException.S_SEND_FAILED, Severity.CRITICAL, "Send operation failed");
			}
			// Receive gets only what remains of the one budget. For example, with a 3000 ms
			// timeout and a send that took 1200 ms, receive waits 1800 ms; a send of 3000 ms or
			// more fails as a timeout without waiting.
			long timeLeft = timeoutInMillis - (System.currentTimeMillis() - startTime);
			if (timeLeft <= 0)
			{
				throw new MessagingException(MessagingException.S_RECEIVE_TIMED_OUT, Severity.CRITICAL, "Timeout while receive a message");
			}

			// The sent envelope is passed, so the consumer can match the response to this request.
			respEnv = consumer.receive(msgEnv, timeLeft);
			if ((respEnv == null) || (respEnv.getMessageContext() == null))
			{
				throw new MessagingException(MessagingException.S_RECEIVE_TIMED_OUT, Severity.CRITICAL, "Timeout while waiting to receive a message for a request sent to - " + message.getBindingID());
			}
		}
		catch(MessagingException me)
		{
			// Timeouts are counted apart from all other messaging errors. Exceptions of other
			// types reach the finally block without either count.
			if (me.getErrorCode() == MessagingException.S_RECEIVE_TIMED_OUT)
			{
				MOMMetricsCollector.updateTimeout(ctx.getEndPoint(), ctx.getServiceName(), ctx.getRole(), "sendRcv");
			} 
			else
			{
				MOMMetricsCollector.updateCommunicationError(ctx.getEndPoint(), ctx.getServiceName(), ctx.getRole(), "sendRcv");
			}
			throw me;
		}
		finally
		{
			// Records the response length, or 0 when no response context arrived.
			MOMMetricsCollector.postTransaction(ctx.getEndPoint(), ctx.getServiceName(), ctx.getRole(), "sendRcv", ((respEnv != null && respEnv.getMessageContext() != null) ? respEnv.getMessageContext().getMessageLength() : 0), metricsRecord);
		}
		return (respEnv != null) ? respEnv.getMessageContext() : null;
	}

	/**
	 * Compares by identity with the single expected state. For example, a call that requires
	 * RUNNING fails while the service is STARTING or STOPPING.
	 */
	protected void isState(State checkState) throws MessagingException
	{
		if (state != checkState)
		{
			throw new MessagingException(MessagingException.S_INVALID_OPERATION, Severity.CRITICAL, "Service is not in a valid state for the operation. Expected state was " + checkState + " but found " + state);
		}
	}

	/**
	 * Passes only if every bit of checkDir is set in the service's direction. With checkDir 3,
	 * both of those bits must be present.
	 */
	protected void isSupported(byte checkDir) throws MessagingException
	{
		if ((ctx.getDirection() & checkDir) != checkDir)
		{
			throw new MessagingException(MessagingException.S_OPERATION_NOT_SUPPORTED, Severity.CRITICAL, "Operation not supported");
		}
	}
	
	protected void isMode(Mode checkMode) throws MessagingException
	{
		if (ctx.getMode() != checkMode)
		{
			throw new MessagingException(MessagingException.S_OPERATION_NOT_SUPPORTED, Severity.CRITICAL, "Service is not in a valid mode for the operation. Expected state was " + checkMode + " but found " + ctx.getMode());
		}
	}

	public State getState()
	{
		return this.state;
	}

	public String getServiceName()
	{
		return this.ctx.getServiceName();
	}

	public boolean isSynchronous()
	{
		return this.ctx.isModeSynchronous();
	}

	public Role getRole()
	{
		return this.ctx.getRole();
	}
	
	public ServiceContext getContext()
	{
		return ctx;
	}

	/**
	 * Does nothing, because the constructor already builds everything.
	 */
	@Override
	public void create() throws MessagingException
	{
	}

	@Override
	public void recoverSession() throws MessagingException {
		consumer.recoverSession();
	}

	/**
	 * Consumers only. A provider gets S_OPERATION_NOT_SUPPORTED with WARNING severity, whereas the
	 * overload without a timeout uses S_INVALID_METHOD_CALL with CRITICAL.
	 */
	@Override
	public String sendRequest(MessageContext message, long timeoutInMillis)
			throws MessagingException 
	{
		if(Role.CONSUMER == ctx.getRole()) 
		{
			return send(message, timeoutInMillis);
		}
		else
		{
			throw new MessagingException(
					MessagingException.S_OPERATION_NOT_SUPPORTED, 
					Severity.WARNING, 
					"Service is not in a valid role for the operation - not a consumer service");
		}
	}

	@Override
	public String sendRequest(MessageContext message) throws MessagingException 
	{
		if(Role.CONSUMER == ctx.getRole()) 
		{
			return send(message);
		}
		else
		{
			throw new MessagingException(
					MessagingException.S_INVALID_METHOD_CALL, 
					Severity.CRITICAL, 
					"Service is not in a valid role for the operation - not a consumer service");
		}
	}

	/**
	 * Delegates to receive, so the same consumer, POLL-mode and RUNNING checks apply.
	 */
	@Override	
	public MessageContext receiveReply(String messageId, long timeout) 
	throws MessagingException 
	{
		return this.receive(messageId, timeout);
	}

	@Override
	public com.zendanix.messaging.service.Service.Mode getMode() 
	{
		return this.ctx.getMode();
	}

	/**
	 * Available only while RUNNING. Active pool size is maximum minus available; for example,
	 * maximum 10 with 4 available reports 6 active.
	 */
	@Override
	public ServiceStatus getServiceStatus() throws MessagingException 
	{
		isState(State.RUNNING);

		ServiceStatusImpl svcstatus = new ServiceStatusImpl();
		if (this.producer!=null && this.producer.getProducerPool()!=null)
		{
			BlockingThreadPoolExecutor ppool = this.producer.getProducerPool();

			svcstatus.setSenderActivePoolSize(ppool.getMaximumPoolSize() - ppool.getAvailableCount());
			svcstatus.setSenderMinPoolSize(ppool.getCorePoolSize());
			svcstatus.setSenderMaxPoolSize(ppool.getMaximumPoolSize());
		}

		
		if (this.consumer!=null && this.consumer.getConsumerPool()!=null)
		{
			BlockingThreadPoolExecutor cpool = this.consumer.getConsumerPool();

			svcstatus.setReceiverActivePoolSize(cpool.getMaximumPoolSize() - cpool.getAvailableCount());
			svcstatus.setReceiverMinPoolSize(cpool.getCorePoolSize());
			svcstatus.setReceiverMaxPoolSize(cpool.getMaximumPoolSize());
		}
		
		boolean isAvailable = false;
		List<ConnectionStatus> connStatus = new LinkedList<ConnectionStatus>();

		Iterator<RTContext> it = this.ctx.getContextList().iterator();
		while (it.hasNext())
		{
			RTContext rtCtx = it.next();
			// The service counts as available if at least one runtime context is available; an
			// empty context list reports unavailable.
			isAvailable |= rtCtx.isAvailable(); 
			ConnectionStatusImpl cImpl = new ConnectionStatusImpl(rtCtx.getBindingContext().getTransportId(), rtCtx.isAvailable());
			connStatus.add(cImpl);
		}
		svcstatus.setConnectionStatus(connStatus);
		svcstatus.setAvailable(isAvailable);

		return svcstatus;
	}
	
	/**
	 * Called with a binding context; not synchronized. Every runtime context bound to it is marked
	 * disconnected and unavailable, gets a new consumer and producer, and is passed to
	 * connectionManager for validation.
	 */
	public void notify(BindingContext bindingContext) {
		logger.info("Deadlock on " + bindingContext + ". Restoring resources.");
		Queue<RTContext> rtCtxList = ctx.getContextList();
		for (RTContext rtCtx : rtCtxList) {
			if (rtCtx.getBindingContext().equals(bindingContext)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Recycling a RTContext: " + rtCtx);
                }
				rtCtx.stopConnecting();
                rtCtx.getBindingContext().setConnected(false);
				logger.error("Is connecting: " + rtCtx.isConnecting());
				// The context is marked unavailable before its consumer and producer are swapped,
				// so getServiceStatus reports it down during the rebuild.
				rtCtx.setAvailable(false);
				
				Producer oldProducer = rtCtx.getProducer();
				Consumer oldConsumer = rtCtx.getConsumer();
				
				if (oldConsumer != null) {
					try {
						// A failed close is only logged, and a replacement consumer is still
						// created.
						oldConsumer.close();
					} catch (MessagingException e) {
						logger.error("Cannot close consumer: " + oldConsumer);
					}
					// The replacement is built from the old consumer's schema and destination and
					// keeps its message listener, so delivery goes to the same handler.
					Consumer consumer = serviceContextResolver.createConsumer(oldConsumer.getServiceSchema(), ctx, oldConsumer.getDestination());
					consumer.setMessageListener(oldConsumer.getMessageListener());
					rtCtx.setConsumer(consumer);
					logger.info("Set consumer: " + consumer);
				}

				if (oldProducer != null) {
					oldProducer.close();
					// The replacement producer keeps the old producer's schema and destination and
					// is bound to the binding context passed in.
					Producer producer = serviceContextResolver.createProducer(oldProducer.getServiceSchema(), bindingContext, ctx, oldProducer.getDestination());
					rtCtx.setProducer(producer);
				}
				// Validation runs after both replacements are in place on rtCtx.
				connectionManager.validateRTContext(rtCtx);
				logger.info("Validate RTContext called");
			}
		}
	}
}

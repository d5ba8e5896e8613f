/*
 * Turns a service schema into the runtime contexts a service uses to send and receive messages.
 * addRTContexts drives the flow: validateSchema rejects incomplete bindings or mixed failover
 * types, getBindingContexts builds one BindingContext per configured binding, checkDestinations
 * looks up every destination on every binding, and prepareRTContexts pairs a consumer and a
 * producer for each binding and destination index. Both checks publish a critical alert when
 * nothing is usable, but they throw only when the schema demands at least one available context on
 * startup. The managers given to the constructor are shared by every consumer, producer and
 * binding this class creates.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.config.BindingAttributes;
import com.zendanix.messaging.config.ConfigurationManager;
import com.zendanix.messaging.config.DestinationSendAttributes;
import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.config.ServiceSchema;
import com.zendanix.messaging.util.MessagingException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ServiceContextResolver {

	private static final Logger logger = Logger.getLogger(ServiceContextResolver.class.getName());

	/**
	 * Handed to multi-session consumers and to every BindingContext; its reconnection handler also
	 * receives contexts whose resources failed after their binding had connected.
	 */
	private ConnectionManager connectionManager;

	private ConfigurationManager configurationManager;

	private DestinationManager destinationManager;
	
	private final AlertPublisher alertPublisher ;

	/**
	 * Passed only to pooled producers.
	 */
	private DeadlockDetector deadlockDetector;
	
	/**
	 * Passed to each SessionReconnectionHandler built for a context that failed after its binding
	 * connected.
	 */
	private ServiceRegistry serviceRegistry;

	public ServiceContextResolver(ConfigurationManager configurationManager,
			ConnectionManager connectionManager, DestinationManager destinationManager,
			AlertPublisher alertPublisher, DeadlockDetector deadlockDetector, ServiceRegistry serviceRegistry) {
		this.configurationManager = configurationManager;
		this.connectionManager = connectionManager;
		this.destinationManager = destinationManager;
		this.alertPublisher = alertPublisher;
		this.deadlockDetector = deadlockDetector;
		this.serviceRegistry = serviceRegistry;
	}

	/**
	 * Picks the consumer type from the receive attributes. The ASF model gets a
	 * MultiSessionConsumer, which also receives the connection manager; otherwise a
	 * SingleSessionConsumer is used. Both take role, unique ID and mode from ctx, and neither has
	 * resources until the caller runs createResources per binding.
	 */
	Consumer createConsumer(final ServiceSchema serviceSchema, ServiceContext ctx, String destination) {
		Consumer consumer = null;
		if (serviceSchema.getServiceAttributes().getServiceOptions().getDestReceiveAttrs().isAsfModel()) {
			consumer = new MultiSessionConsumer(serviceSchema, destination,
					ctx.getRole(), ctx.getUniqueID(), ctx.getMode(), connectionManager,
					destinationManager);
		} else {
			consumer = new SingleSessionConsumer(serviceSchema,
					destination, ctx.getRole(), ctx.getUniqueID(), ctx.getMode(),
					destinationManager);
		}
		return consumer;
	}

	/**
	 * Picks a PooledProducer, which also gets the deadlock detector, when the send attributes ask
	 * for pooling, and a plain Producer otherwise; resources are created later by the caller
	 * through createResources(bCtx).
	 */
	Producer createProducer(final ServiceSchema serviceSchema, BindingContext bindingContext,
			ServiceContext ctx, String destination) {
		Producer producer = null;
		if (serviceSchema.getServiceAttributes().getServiceOptions()
				.getDestSendAttrs().isProducerPooled()) {
			producer = new PooledProducer(serviceSchema, destination, ctx, destinationManager,
					configurationManager, deadlockDetector);
		} else {
			producer = new Producer(serviceSchema, destination, ctx,
					destinationManager, configurationManager);
		}
		return producer;
	}

	/**
	 * Validates the schema, checks the destinations and attaches one runtime
	 * context per binding and destination to the service context.
	 */
	void addRTContexts(final ServiceSchema svcSchema, ServiceContext ctx) throws MessagingException {
		List<BindingContext> bindingList = null;
		// Validation throws before any binding is built, so bindings are never made from
		// incomplete attributes.
		validateSchema(svcSchema);
		bindingList = getBindingContexts(svcSchema);

		// Destination lookups can throw before any consumer or producer exists, so a failure at
		// this step leaves nothing to close.
		checkDestinations(svcSchema, ctx, bindingList);
		Queue<RTContext> rtCtxList = prepareRTContexts(svcSchema, ctx, bindingList);
		// The queue is attached before the check, which reads the contexts back through ctx and
		// closes them if it throws.
		ctx.setRTList(rtCtxList);
		checkRTContexts(svcSchema, ctx);
	}

	/**
	 * Counts a context as usable when its isAvailable flag is set, which prepareRTContexts sets
	 * only when resource creation succeeded. With none usable it always publishes a critical
	 * alert. It closes every context and throws only if the schema requires one available on
	 * startup; otherwise startup goes on with no usable context.
	 */
	private void checkRTContexts(final ServiceSchema svcSchema, ServiceContext ctx) throws MessagingException {
		
		boolean atLeastOneAvailable = false;
		for (RTContext rtCtx : ctx.getContextList()) {
			atLeastOneAvailable |= rtCtx.isAvailable();
		}
		
		boolean mustBeAtLeastOneAvailable = svcSchema.getServiceAttributes()
				.getServiceOptions().isAtLeastOneAvailableOnStartup();

		if (!atLeastOneAvailable) {
			alertPublisher.sendAlert(new AlertImpl(ctx.getServiceName(), MessagingException.S_EMPTY_RTCONTEXT,
					MessagingException.Severity.CRITICAL, "Unable to connect to the infrastructures",
					"", "", null, System.currentTimeMillis()));
		}
		
		if (mustBeAtLeastOneAvailable & !atLeastOneAvailable) {
			//if it is required to have at least one available context and it is not available
			closeContext(ctx.getContextList());
			throw new MessagingException(MessagingException.S_EMPTY_RTCONTEXT, MessagingException.Severity.CRITICAL,
					"Unable to connect to the infrastructures");
		}
	}

	/**
	 * Builds (binding count × maxDestCnt) contexts and pairs receive and send destinations by
	 * index. Example: 2 bindings, receive destinations [a, b] and send destinations [x] give 4
	 * contexts; at index 1 only a consumer for b is made and the producer stays null. A side also
	 * stays null when ctx's direction lacks that bit. A resource failure does not stop the loop:
	 * the context is kept but marked unavailable.
	 */
	private Queue<RTContext> prepareRTContexts(final ServiceSchema svcSchema, ServiceContext ctx, List<BindingContext> bindingList) {
		Queue<RTContext> rtCtxList = new ConcurrentLinkedQueue<RTContext>();
		int destReceiveCnt = 0;
		int destSendCnt = 0;
		// A null destination array counts as zero destinations.
		destReceiveCnt = (svcSchema.getServiceAttributes().getServiceOptions().getDestReceiveAttrs()
				.getDestination() != null) ? svcSchema.getServiceAttributes().getServiceOptions()
				.getDestReceiveAttrs().getDestination().length : 0;
		destSendCnt = (svcSchema.getServiceAttributes().getServiceOptions().getDestSendAttrs()
				.getDestination() != null) ? svcSchema.getServiceAttributes().getServiceOptions()
				.getDestSendAttrs().getDestination().length : 0;
		// Looping to the larger count lets a service have different numbers of receive and send
		// destinations.
		int maxDestCnt = Math.max(destReceiveCnt, destSendCnt);
		for (BindingContext bCtx : bindingList) {
			for (int destCnt = 0; destCnt < maxDestCnt; destCnt++) {
				Consumer consumer = null;
				Producer producer = null;
				boolean consumerFailed = false;
				boolean producerFailed = false;

				// bit 2: receive direction
				if (((ctx.getDirection() & MOMConstants.RECEIVE) == MOMConstants.RECEIVE)
						&& destCnt < destReceiveCnt) {
					consumer = createConsumer(svcSchema, ctx, svcSchema.getServiceAttributes()
							.getServiceOptions().getDestReceiveAttrs().getDestination()[destCnt]);
					try {
						// The failure is logged and recorded rather than thrown, so the remaining
						// destinations and bindings still get contexts.
						consumer.createResources(bCtx);
					} catch (Exception e) {
						consumerFailed = true;
						logger.log(Level.WARN, "Could not create consumer resources for " + bCtx, e);
					}
				}
				// bit 1: send direction
				if (((ctx.getDirection() & MOMConstants.SEND) == MOMConstants.SEND)
						&& destCnt < destSendCnt) {
					producer = createProducer(svcSchema, bCtx, ctx,
							svcSchema.getServiceAttributes().getServiceOptions().getDestSendAttrs().getDestination()[destCnt]);
					try {
						producer.createResources(bCtx);
					} catch (Exception e) {
						producerFailed = true;
						logger.log(Level.WARN, "Could not create producer resources for " + bCtx, e);
					}
				}
				// A failure on either side marks the whole context unavailable, even when the
				// other side succeeded.
				boolean crtResourcesFailed = consumerFailed || producerFailed;
				DestinationSendAttributes destSendAttrs = 
						svcSchema.getServiceAttributes().getServiceOptions().getDestSendAttrs();
				RTContext rtContext = new RTContext(producer, consumer, bCtx, !crtResourcesFailed,	
						destSendAttrs.getCountersResetStep(), destSendAttrs.getCountingLBRecycleThreshold());
				rtCtxList.add(rtContext);
				// Only contexts whose binding has connected are queued for reconnection; a failure
				// on a binding that never connected gets no handler here.
				if (bCtx.hasConnected() && crtResourcesFailed) {
					logger.warn("Connection has not been established for "
							+ rtContext.toString()
							+ ". Submitting for reconnection.");
					connectionManager.getReconnectionHandler()
							.addReconnectable(new SessionReconnectionHandler(rtContext, serviceRegistry));
				}
			}
		}
		return rtCtxList;
	}

	/** Checks that the destinations of the service can be looked up on each binding.
	 * @param svcSchema
	 * @param ctx
	 * @param bindingList
	 * @throws MessagingException
	 */
	private void checkDestinations(final ServiceSchema svcSchema, ServiceContext ctx,
			List<BindingContext> bindingList) throws MessagingException {
		// Test for lookups for each destination.
		boolean isLegacy = false;
		// Lookups are treated as legacy when the send transformation has the RPPC bit and the
		// schema does not support JMS properties. Once set, isLegacy stays true for every later
		// lookup on every binding, and a non-JMS-client flag on either side sets it too.
		if ((ctx.getSendTransformationType() & MOMConstants.TransformationType.RPPC.value()) 
				== MOMConstants.TransformationType.RPPC.value()
				&& !svcSchema.getServiceAttributes()
					.getServiceOptions().isSupportJMSProperties()) {
			isLegacy = true;
		}
		boolean mustBeAtLeastOneAvailable = svcSchema.getServiceAttributes()
				.getServiceOptions().isAtLeastOneAvailableOnStartup();
		
		// Code and message come only from the last receive lookup that failed with a
		// MessagingException. They stay 0 and empty otherwise, and they go into the alert below.
		int serverErrorCode = 0;
		String serverErrorMessage = "";
		boolean atLeastOneContextFullyAvailable = false;
		// A binding counts as fully available only if every receive lookup and every send lookup
		// on it succeeds. Example: binding A fails one send lookup and binding B passes all of
		// them, so there is no alert and no exception.
		for (BindingContext bCtx : bindingList) {
			boolean rcvDestFailure = false;
			String[] receiveDestinations = svcSchema.getServiceAttributes().getServiceOptions()
					.getDestReceiveAttrs().getDestination();
			// A null receive array means no receive lookups.
			for (String destn : (receiveDestinations != null) ? receiveDestinations : new String[0]) {
				try {
					if (svcSchema.getServiceAttributes().getServiceOptions()
							.getDestReceiveAttrs().isNonJMSClient()) {
						isLegacy = true;
					}
					destinationManager.getDestination(bCtx, ctx, destn, isLegacy);
				} catch (MessagingException e) {
					serverErrorMessage = e.getMessage();
					serverErrorCode = e.getErrorCode();
					logger.log(Level.WARN, "Could not lookup destination " + destn
							+ " resource for " + bCtx, e);
					rcvDestFailure = true;
				} catch (Exception e) {
					logger.log(Level.WARN, "Could not lookup destination " + destn
							+ " resource for " + bCtx, e);
					rcvDestFailure = true;
				}
			}
			
			boolean sendDestFailure = false;
			for (String destn : svcSchema.getServiceAttributes().getServiceOptions()
					.getDestSendAttrs().getDestination()) {
				try {
					if (svcSchema.getServiceAttributes().getServiceOptions()
							.getDestSendAttrs().isNonJMSClient()) {
						isLegacy = true;
					}
					destinationManager.getDestination(bCtx, ctx, destn, isLegacy);
				} catch (Exception e) {
					logger.log(Level.WARN, "Could not lookup destination " + destn
							+ " resource for " + bCtx, e);
					sendDestFailure = true;
				}
			}
			
			if (!sendDestFailure && !rcvDestFailure) {
				atLeastOneContextFullyAvailable = true;
			}
		}

		// The alert goes out whenever no binding passed, even when startup may continue; the
		// exception follows only if the schema requires availability.
		if (!atLeastOneContextFullyAvailable) {
			alertPublisher.sendAlert(new AlertImpl(ctx.getServiceName(), MessagingException.S_EMPTY_RTCONTEXT,
					MessagingException.Severity.CRITICAL, "Unable to connect to the infrastructures",
					String.valueOf(serverErrorCode), serverErrorMessage, null,
					System.currentTimeMillis()));
		}
		
		if (mustBeAtLeastOneAvailable & !atLeastOneContextFullyAvailable) {
			//if it is required to have at least one available context and it is not available
			throw new MessagingException(MessagingException.S_EMPTY_RTCONTEXT, MessagingException.Severity.CRITICAL,
					"Unable to connect to the infrastructures");
		}
		
	}
	
	/**
	 * Closes every context, logging and swallowing each failure so that one bad context does not
	 * keep the rest open.
	 */
	private static void closeContext(Queue<RTContext> rtCtxList) {
		Iterator<RTContext> it = rtCtxList.iterator();
		while (it.hasNext()) {
			RTContext rtCtx = it.next();
			try {
				rtCtx.close();
			} catch (Exception e) {
				logger.debug("Exception closing RTContext " + rtCtx);;
			}
		}
	}

	/**
	 * Builds one BindingContext per binding attribute, in schema order, each sharing the
	 * connection manager. Broker queues go into the properties only when non-empty and the
	 * failover type only when set, so an absent key means the value was unset.
	 */
	List<BindingContext> getBindingContexts(final ServiceSchema serviceSchema) throws MessagingException {
		List<BindingContext> bindingList = new LinkedList<BindingContext>();
		serviceSchema.getServiceAttributes()
				.getServiceOptions().getDestSendAttrs();
		List<BindingAttributes> bAttrList = serviceSchema.getBindingAttributes();
		for (BindingAttributes bAttrib : bAttrList) {
			Properties properties = new Properties();
			if (bAttrib.getBrokerPubQueue() != null && bAttrib.getBrokerPubQueue().length() > 0) {
				properties.setProperty("brokerPubQueue", bAttrib.getBrokerPubQueue());
			}
			if (bAttrib.getBrokerSubQueue() != null && bAttrib.getBrokerSubQueue().length() > 0) {
				properties.setProperty("brokerSubQueue", bAttrib.getBrokerSubQueue());
			}
			if (bAttrib.getFailoverType() != null) {
				properties.setProperty("failoverType", bAttrib.getFailoverType().name());
			}
			bindingList.add(new BindingContext(bAttrib.getName(), bAttrib.getProviderURL(),
					bAttrib.getContextFactory(), bAttrib.getPkgPrefixes(), bAttrib.getConnectionFactory(),
					bAttrib.getConnectionType(), bAttrib.getUser(), bAttrib.getPassword(), bAttrib.getReconnectInterval(),
					bAttrib.getReconnectIntervalTimeUnit(), bAttrib.getReconnectAttemptCount(), properties,
					bAttrib.getOnGetInhibitSleepTimeMillis(), connectionManager));
		}

		return bindingList;
	}

	/**
	 * Rejects the schema when any binding is null or lacks a provider URL or a context factory, or
	 * when the send attributes or their destination array are missing; these checks run inside the
	 * loop, so an empty binding list passes. It also forbids mixing failover NONE with any other
	 * failover type: two NONE bindings pass, while NONE plus another type gives counts 1 and 1 and
	 * throws.
	 */
	static void validateSchema(final ServiceSchema serviceSchema) throws MessagingException {
		DestinationSendAttributes sAttrib = serviceSchema.getServiceAttributes()
				.getServiceOptions().getDestSendAttrs();
		List<BindingAttributes> bAttrList = serviceSchema.getBindingAttributes();
		int numberOfPrimaryorSecondaryLB = 0;
		int numberofDefaultLB = 0;
		for (BindingAttributes bAttrib : bAttrList) {

			if (bAttrib == null 
					|| sAttrib == null
					|| bAttrib.getProviderURL() == null
					|| bAttrib.getContextFactory() == null
					|| sAttrib.getDestination() == null ) {
				throw new MessagingException(MessagingException.S_INVALID_SERVICE_DETAILS, MessagingException.Severity.CRITICAL,
						"Invalid service definition details");
			}
			if (bAttrib.getFailoverType() == MOMConstants.FailoverType.NONE) {
				numberofDefaultLB++;
			} else {
				numberOfPrimaryorSecondaryLB++;
			}
		}
		if (numberOfPrimaryorSecondaryLB > 0 && numberofDefaultLB > 0) {
			throw new MessagingException(MessagingException.S_INVALID_SERVICE_DETAILS, MessagingException.Severity.CRITICAL, "Invalid service definition details. " +
					"Invalid configuration for the load balancers");
		}
	}

	// 1 = send, 2 = receive, 3 = send and receive
	static byte getDirectionType(final ServiceSchema svcSchema, MOMConstants.Role role) {
		// A service that is not one-way gets both directions, whatever the role. A one-way
		// provider only sends and a one-way consumer only receives. Any other role leaves 0, which
		// matches no case below, so nothing is logged and the caller gets neither direction bit.
		byte direction = 0;
		if (!svcSchema.getServiceAttributes().isOneway()) {
			direction = 3;

		} else if (role == MOMConstants.Role.PROVIDER) {
			direction = MOMConstants.SEND;
		} else if (role == MOMConstants.Role.CONSUMER) {
			direction = MOMConstants.RECEIVE;
		}

		switch (direction) {
		case MOMConstants.RECEIVE:
			logger.log(Level.INFO, "Direction Type is RECEIVE");
			break;
		case MOMConstants.SEND:
			logger.log(Level.INFO, "Direction Type is SEND");
			break;
		case 3:
			logger.log(Level.INFO, "Direction Type is SEND and RECEIVE");
			break;
		}
		return direction;
	}

}

package com.zendanix.messaging.service.impl;

import com.zendanix.jms.utils.DestinationUtils;
import com.zendanix.messaging.config.ConfigurationManager;
import com.zendanix.messaging.config.DestinationSendAttributes;
import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.config.MOMDefaults;
import com.zendanix.messaging.logging.MOMMetricsCollector;
import com.zendanix.messaging.service.MessageContext;
import com.zendanix.messaging.util.BlockingThreadPoolExecutor;
import com.zendanix.messaging.util.DefaultThreadFactory;
import com.zendanix.messaging.util.ExpirationHandler;
import com.zendanix.messaging.util.MessagingException;
import com.zendanix.messaging.util.ModuloIndexer;
import com.zendanix.messaging.util.StatCollector;
import com.zendanix.messaging.util.UniqueIDGenerator;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.Exchanger;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.Destination;
import javax.jms.JMSException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

// FIXME: remove duplicated code in this class. Send code should be consolidated.
class ProducerFacade {
    /**
     * Every send path ends in performSend, and every fatal failure goes through onSendFailed,
     * which calls the error listener before throwing.
     */
    private static final Logger logger = Logger.getLogger(ProducerFacade.class.getName());
    
    // default max wait time before executing a task on the thread pool if there is currently no available thread
    private long maxWaitTime = MOMDefaults.MAX_SEND_WAIT_TIME;

    // fields injected in constructor and retained throughout the lifetime of the object
    protected ServiceContext ctx;
    protected final ProducerLoadBalancer<ModuloIndexer> roundRobinLoadBalancer;
    /**
     * The context balancer is keyed by a binding id or transport id string. The round-robin
     * balancer is keyed by a ModuloIndexer.
     */
    protected final ProducerLoadBalancer<String> contextLoadBalancer;

    protected BlockingThreadPoolExecutor threadPool;
    private long lastThreadPoolMonitorTime;
    protected CountingLoadBalancer countingLoadBalancer;
    // interval after which the pool is monitored
    private long alertTimeInterval = MOMDefaults.DEFAULT_POOL_ALERT_INTERVAL;
    // pool usage fraction at or above which an alert is sent
    private double alertThreshold = MOMDefaults.DEFAULT_THREADS_THRESHOLD;
    private final AlertPublisher alertPublisher;
    private ConnectionManager connectionManager;
    private DestinationManager destinationManager;
    private DeadlockDetector deadlockDetector; // FIXME: Is this field not being used?

    /**
     * @param ctx
     *            - The service context
     * @param roundRobinLoadBalancer
     *            - RoundRobin LoadBalancer
     * @param contextLoadBalancer
     *            - Context LoadBalancer
     * @param countingLoadBalancer
     *            - Counting LoadBalancer
     */
    ProducerFacade(ServiceContext ctx, ProducerLoadBalancer<ModuloIndexer> roundRobinLoadBalancer, ProducerLoadBalancer<String> contextLoadBalancer, CountingLoadBalancer countingLoadBalancer, AlertPublisher alertPublisher,
            ConnectionManager connectionMgr, DestinationManager dstnmgr, ConfigurationManager configurationManager)
    {
        // Configured properties override the defaults set at the field declarations.
        maxWaitTime = configurationManager.getPropertiesManager().getLongProperty("mom.send.maxWaitTime", MOMDefaults.MAX_SEND_WAIT_TIME);
        alertTimeInterval = configurationManager.getPropertiesManager().getLongProperty("mom.send.poolAlertInterval", MOMDefaults.DEFAULT_POOL_ALERT_INTERVAL);
        alertThreshold = configurationManager.getPropertiesManager().getDoubleProperty("mom.send.poolAlertThreshold", MOMDefaults.DEFAULT_THREADS_THRESHOLD);
        this.ctx = ctx;
        // round-robin load balancing
        this.roundRobinLoadBalancer = roundRobinLoadBalancer;
        this.contextLoadBalancer = contextLoadBalancer;
        this.countingLoadBalancer = countingLoadBalancer;
        this.alertPublisher = alertPublisher;
        // createResources reads the producer schema through ctx, so it must run after ctx is
        // assigned.
        createResources();
        this.connectionManager = connectionMgr;
        this.destinationManager = dstnmgr;
        deadlockDetector = null;
    }

    /**
     * API which calls sendMsg, either on a pool thread or on the calling thread
     *
     * @param msgEnv - The message envelope
     * @param sendTimeout - The maximum time to wait for a send
     * @param rtTimeout - The time allowed for reply packet
     * @param useThreadFromPool - Send on a thread from this service's producer pool
     * @param sendStartTime -
     * @throws com.zendanix.messaging.util.MessagingException -
     */
    String processSend(final MessageEnvelope msgEnv, long sendTimeout, final long rtTimeout, boolean useThreadFromPool, final long sendStartTime)
            throws MessagingException
    {
        if (msgEnv.getMessageContext() == null) {
            throw new MessagingException(MessagingException.S_SEND_FAILED, MessagingException.Severity.MODERATE, "Message is null");
        }

        String msgID = null;
        // Sending needs at least one runtime context; an empty list means the service is not
        // initialized.
        if (ctx.getContextList().isEmpty()) {
            throw new MessagingException(MessagingException.S_CONTEXT_NOT_INITIALIZED, MessagingException.Severity.CRITICAL,"Service has not been initialized");
        }
        if (useThreadFromPool) {
            // A negative timeout is clamped to 0. The copy is final so the anonymous tasks below
            // can capture it, and sendTimeout is reassigned so the branch test uses the clamped
            // value.
            final long sdTimeout = sendTimeout = ((sendTimeout < 0) ? 0 : sendTimeout);
            Future<String> future = null;

            try {
                // if sendTimeout is 0, hand the send to the pool without waiting for the result,
                // otherwise execute the send on a thread pool thread with a timeout.
                if (sendTimeout == 0) {
                    // With a zero timeout the caller gets no message id, and failures inside the
                    // task are only logged, never thrown to the caller.
                    threadPool.execute(new Runnable() {
                        public void run() {
                            try {
                                sendMsg(msgEnv, sdTimeout, rtTimeout, sendStartTime);
                            } catch (MessagingException e) {
                                logger.log(Level.WARN, "Exception in sendMsg - ", e);
                            }
                        }
                    }, maxWaitTime, TimeUnit.MILLISECONDS);
                } else {
                    future = threadPool.submit(new Callable<String>() {
                                        public String call() throws MessagingException {
                                            return sendMsg(msgEnv, sdTimeout, rtTimeout, sendStartTime);
                                        }
                    }, sendTimeout, TimeUnit.MILLISECONDS);
                    msgID = future.get(sendTimeout, TimeUnit.MILLISECONDS);
                }
                // The pool check runs only after a successful submission or result.
                alertSenderPoolUsage();
            } catch (TimeoutException e) {
                logger.log(Level.WARN, "Request timed out.", e);
                throw new MessagingException(MessagingException.S_RQ_TIMED_OUT, MessagingException.Severity.CRITICAL,
                        "Request timed-out - ", e);
            } catch (ExecutionException e) {
                // The unwrapping keeps the error code set by sendMsg, so pooled and direct sends
                // report failures the same way.
                if(e.getCause() instanceof MessagingException) {
                    throw (MessagingException)e.getCause();
                } else {
                    throw new MessagingException(MessagingException.S_TASK_SUBMISSION_FAILED, MessagingException.Severity.CRITICAL, e.getMessage(), e.getCause());
                }
            } catch (Exception e) {
                // Exceptions thrown from the sibling catch blocks above are not caught here. The
                // MessagingException unwrapped from ExecutionException therefore reaches the
                // caller unchanged, and only other failures, such as a failed submission, are
                // wrapped.
                throw new MessagingException(MessagingException.S_TASK_SUBMISSION_FAILED, MessagingException.Severity.CRITICAL, e.getMessage(), e.getCause());
            }
        } else {
            // Without the pool the send runs on the calling thread, with the same clamping of
            // negative timeouts.
            msgID = sendMsg(msgEnv, ((sendTimeout < 0) ? 0 : sendTimeout), rtTimeout, sendStartTime);
        }
        return msgID;
    }

    /**
     * Records send metrics and dispatches the message to the send strategy matching the role and
     * load balancer configuration.
     *
     * @param msgEnv - The message envelope
     * @param sendTimeout - The max time allowed to send the message
     * @param rtTimeout - Time allowed for message reply
     * @param sendStartTime - Message send start time
     * @return - The message ID
     * @throws com.zendanix.messaging.util.MessagingException -
     */
    private String sendMsg(final MessageEnvelope msgEnv, long sendTimeout, long rtTimeout, long sendStartTime)
            throws MessagingException
    {
        MessageContext msgCtx = msgEnv.getMessageContext();

        // The metrics record is paired with postSendTransaction in the finally block, so it is
        // closed even when the send throws.
        Object metricsRecord = MOMMetricsCollector.preSendTransaction(ctx.getEndPoint(), ctx.getServiceName(), ctx.getRole(), "send", msgCtx.getMessageLength());

        try {
            switch (ctx.getRole()) {
            case CONSUMER:
                if (msgEnv.getMessageContext().getBindingID() != null) {
                    return sendUsingContextLB(msgEnv, sendTimeout, rtTimeout, sendStartTime);
                }
                // else - Simple round robin load balancing
                return sendUsingLoadBalancer(msgEnv, sendTimeout, rtTimeout, sendStartTime, roundRobinLoadBalancer);

            case PROVIDER:
                //if this is a threaded ASync request
                if(ctx.isModeASynchronous() && ctx.isUseAsyncMessageMap() && (ctx.getDirection() & MOMConstants.RECEIVE) == MOMConstants.RECEIVE)
                {
                    ExpirationHandler<MessageEnvelope> exp = ctx.getExpirationHandler();
                    // In multi-reply mode the request is read with get, so later replies for the
                    // same context id can still find it. A single reply takes it with expire
                    // instead.
                    MessageEnvelope reqEnv = ctx.isMultiReply()?exp.get(msgCtx.getContextID()) : exp.expire(msgCtx.getContextID());
                    if(reqEnv == null){
                        //expired, cant send a valid reply
                        throw new MessagingException(MessagingException.S_CONTEXTID_NOT_PRESENT, MessagingException.Severity.WARNING, "Invalid ContextID - Exceeded timeout");
                    }
                    //reply envelope logic from the askForRequests when the original request is found
                    ProviderMessageHandler.updateReplyEnvelope(ctx, reqEnv, msgEnv);
                }
                // If replyTo is set in transport, then send to the replyTo destination
                if (ctx.getProducerServiceSchema().getServiceAttributes().getServiceOptions().getDestSendAttrs().isUseReplyTo()) {
                    if(MOMConstants.LoadBalancerType.CONTEXT_FAILOVER.equals(ctx.getSendLoadBalancerType()))
                        return sendUsingFailoverContextLB(msgEnv, sendTimeout, rtTimeout, sendStartTime);

                    return sendUsingContextLB(msgEnv, sendTimeout, rtTimeout, sendStartTime);
                }
                // Load Balanced Reply
                if (ctx.getProducerServiceSchema().getServiceAttributes().getServiceOptions().getDestSendAttrs().getLoadBalancerType()
                        == MOMConstants.LoadBalancerType.CONTEXT_ROUNDROBIN)
                {
                    return sendProviderReplyUsingCtxLBAndRR(msgEnv, sendTimeout, rtTimeout, sendStartTime);
                }
                return sendUsingLoadBalancer(msgEnv, sendTimeout, rtTimeout, sendStartTime, roundRobinLoadBalancer);

            default:
                throw new MessagingException(MessagingException.S_INVALID_OPERATION, MessagingException.Severity.WARNING, "Invalid Role");
            }
        } finally {
            MOMMetricsCollector.postSendTransaction(ctx.getEndPoint(), ctx.getServiceName(), ctx.getRole(), "send", msgCtx.getMessageLength(), metricsRecord);
        }
    }

    /**
     * Failover happens inside the delegate, through the failover balancer lookup on a failed send.
     */
    private String sendUsingFailoverContextLB(MessageEnvelope msgEnv, long sendTimeout, long rtTimeout, long sendStartTime)
            throws MessagingException
    {
        // try primary ctx
        return sendProviderReplyUsingCtxLBAndRR(msgEnv, sendTimeout, rtTimeout, sendStartTime);
    }

    /**
     *
     * @param msgEnv - The message envelope
     * @param rtCtx -
     * @param sendTimeout - The maximum time allowed for the send; 0 means no limit
     * @param sendStartTime - The message send start time
     * @return - The message id, or null if the send timeout had already elapsed
     * @throws javax.jms.JMSException -
     * @throws com.zendanix.messaging.util.MessagingException -
     * @throws com.zendanix.messaging.transform.TransformerException -
     */
    // FIXME : Provide exception details why they happen - javadoc
    private String performSend(MessageEnvelope msgEnv, RTContext rtCtx, long sendTimeout, long sendStartTime)
            throws MessagingException, JMSException, com.zendanix.messaging.transform.TransformerException
    {

        // Check logging mode
        boolean trace = logger.isEnabledFor(Level.DEBUG);
        String messageId = null;
        MessageContextImpl msgCtx = msgEnv.getMessageContext();
        BindingContext bindingCtx = rtCtx.getBindingContext();
        if (trace) {
            logger.log(Level.DEBUG, "Using RTContext -" + bindingCtx);
        }
        // A timeout of 0 means no limit. Otherwise, once the timeout has elapsed nothing is sent,
        // nothing is counted, and null is returned. For example, with a start of 1000, a timeout
        // of 500 and a current time of 1600, the elapsed 600 is not below 500, so the send is
        // skipped.
        if ((sendTimeout == 0) || ((System.currentTimeMillis() - sendStartTime) < sendTimeout)) {
            Producer producer = rtCtx.getProducer();
            // Update the send count
            SendReceiveCounter srCounter = rtCtx.getCounter();
            long counter = srCounter.sent(ctx.getEndPoint(), ctx.getServiceName(), ctx.getRole());
            if (logger.isDebugEnabled()) {
                logger.debug("SendCoutner: " + counter);
            }
            StatCollector statCollector = getServiceContext().getStatCollector();
            if (statCollector != null) {
                String key = rtCtx.getId();
                // When usage is still 0, the send count is reported as usage.
                statCollector.setRtContextCounters(key, counter, srCounter.getReceived(), srCounter.getUsage() == 0 ? counter : srCounter.getUsage());
            }
            messageId = producer.sendMessage(msgEnv, bindingCtx, sendStartTime);
            // for POLL mode, set send id as the response id
            if (ctx.isModePoll()) {
                // In poll mode the caller gets back the client id set before sending, not the id
                // from the transport, so replies can be correlated with it.
                messageId = msgCtx.getClientID();
            }
            if (trace) {
                logger.debug("Message sent with ID " + messageId + " to infrastructure " + rtCtx.getBindingContext());
            }
        }
        return messageId;
    }

    /**
     * Performs Provider message send to replyTo destination. If the send fails, then selects the next producer using Modulo Index Load Balancer and tries to send.
     *
     * @param msgEnv - The messages envelope
     * @param sendTimeout - The maximum time to wait for a send
     * @param rtTimeout - The time allowed for reply packet
     * @param sendStartTime - The message send start time
     * @return - The message id
     * @throws com.zendanix.messaging.util.MessagingException -
     */
    private String sendProviderReplyUsingCtxLBAndRR(MessageEnvelope msgEnv, long sendTimeout, long rtTimeout, long sendStartTime)
            throws MessagingException
    {
        String messageId = null;
        boolean sendSucceeded = false;
        MessageContextImpl msgCtx = msgEnv.getMessageContext();
        RTContext rtCtx = null;
        // The key is kept because the failover balancer is looked up again with the same key after
        // a failed send.
        String key; //used to look up the failover load balancer
        if (msgCtx.getReplyTo() == null) {
            // Use transport Id instead of replyTo
            key = msgCtx.getTransportId();
            rtCtx = contextLoadBalancer.getNextProducer(key);
        } else {
            // Use replyTo
            key = Producer.createBindingID(msgCtx.getTransportId(), msgCtx.getReplyTo().toString());
            rtCtx = contextLoadBalancer.getNextProducer(key);
        }
        // Specific send to replyTo
        if (rtCtx != null) {
            try {
                messageId = performSend(msgEnv, rtCtx, sendTimeout, sendStartTime);
                sendSucceeded = true;
            } catch (com.zendanix.messaging.transform.TransformerException te) {
                logger.log(Level.WARN, te.getMessage(), te.getCause());
                // A transformation failure throws here, so it never falls through to the
                // load-balanced fallback below.
                onSendFailed(msgEnv, MessagingException.S_TRANSFORMATION_FAILED, MessagingException.Severity.CRITICAL, te.getMessage(),
                        null, true);
            } catch (Exception e) {
                // update status
                logger.log(Level.INFO, "Unable to send to context " + rtCtx.getBindingContext(), e);
                // Any other failure leaves sendSucceeded false and falls back to load balancing.
                onSendException(rtCtx, e);
            }
        }
        // If the reply send failed. Load balance with available load producers
        if (!sendSucceeded) {
            ProducerLoadBalancer<ModuloIndexer> rrLb;
            if(contextLoadBalancer instanceof FailoverReplyContextLoadBalancer){
                FailoverReplyContextLoadBalancer frclb = ((FailoverReplyContextLoadBalancer)contextLoadBalancer);
                rrLb = frclb.getFailoverLoadBalancer(key); //get the failover context
                // A missing failover balancer ends the send here, so sendUsingLoadBalancer never
                // receives null.
                if(rrLb == null)
                    onSendFailed(msgEnv, MessagingException.S_PRODUCERS_NOT_AVAILABLE, MessagingException.Severity.CRITICAL, "Send failed. No fallback contexts available.", null, true);
            } else {
                rrLb = roundRobinLoadBalancer; //no reply load balancers, sending to any idle round robin context
            }
            messageId = sendUsingLoadBalancer(msgEnv, sendTimeout, rtTimeout, sendStartTime, rrLb);
        }
        return messageId;
    }

    /**
     * Selects the next producer using the Modulo Index Load Balancer and tries to send. If it fails, tries above the configured amount of times and cyclically loops through all the producers configured.
     *
     * @param msgEnv - The message envelope
     * @param sendTimeout - The maximum time to wait for a send
     * @param rtTimeout - The time allowed for reply packet
     * @param sendStartTime - The time when the message was being sent
     * @param roundRobinLoadBalancer - The specific round robin load balancer to perform the load balancing with
     * @return - The message id
     * @throws com.zendanix.messaging.util.MessagingException -
     */
    private String sendUsingLoadBalancer(MessageEnvelope msgEnv, long sendTimeout, long rtTimeout, long sendStartTime, ProducerLoadBalancer<ModuloIndexer> roundRobinLoadBalancer)
            throws MessagingException
    {
        String messageId = null;
        boolean trace = logger.isEnabledFor(Level.DEBUG);
        MessageContextImpl msgCtx = msgEnv.getMessageContext();
        int sendAttemptCount = 0;
        /**
         * Get the Producer based on the LoadBalance Type set.
         */
        IProducerLoadBalancerFacade producerIter;
        // With COUNTING configured, the counting balancer is used and the round-robin balancer
        // passed in is ignored.
        if(MOMConstants.LoadBalancerType.COUNTING.equals(ctx.getProducerServiceSchema().getServiceAttributes().getServiceOptions().getDestSendAttrs().getLoadBalancerType())){
            producerIter = new ProducerCountingLoadBalancerFacade(countingLoadBalancer);
        } else {
            producerIter = new ProducerLoadBalancerFacade(roundRobinLoadBalancer);
        }
        // The first context is kept to detect when round-robin iteration has come back to where it
        // started.
        RTContext firstRTCtx = producerIter.getNextProducer();
        if(firstRTCtx == null) //if no contexts available
            onSendFailed(msgEnv, MessagingException.S_PRODUCERS_NOT_AVAILABLE, MessagingException.Severity.CRITICAL, "Exhausted resources while invoking message send", null, true);
        /**
         * Initialize configuration values
         */
        RTContext rtCtx = firstRTCtx;
        // Retries scale with the number of producers so that each one gets its own retries. For
        // example, a retry count of 2 and 3 producers gives (1 + 2) * 3 = 9 failed attempts before
        // giving up. The count and interval come from the first context and are used for every
        // context in the loop.
        int retryCnt = ((1 + rtCtx.getRetryCount()) * producerIter.getSize());
        long retryInterval;
        // The interval is forced to at least 1 ms because Object.wait(0) waits until notified,
        // which would stall this retry loop indefinitely.
        retryInterval = ((rtCtx.getRetryInterval() <= 0) ? 1 : rtCtx.getRetryInterval());
        boolean sendExhausted = false;
        if (trace) {
            logger.log(Level.DEBUG, "Send start time " + sendStartTime + " RoundRobinLB - " + rtCtx.getBindingContext());
        }
        // Ids and expiration are set once, before the loop, so every retry sends with the same
        // client id and reference id and does not register the envelope again.
        if (ctx.getRole() == MOMConstants.Role.CONSUMER) {
            // Need reply ID ?
            if (ctx.isModePoll()) {
                msgCtx.setClientID(UniqueIDGenerator.getNextUniqueID(ctx.getUniqueID()));
            } else {
                /**
                 * Message pump methods will use clientId to correlate received response message with the
                 * sent request message. Additionally, synchronous send will also use the
                 * Exchanger to pass the reply message.
                 */
                if (ctx.isModeSynchronous()) {
                    // Request Exchanger for synchronous send Async reply
                    msgEnv.setExchanger(new Exchanger<MessageEnvelope>());
                }
                // In batch reply mode each message gets a unique client id that doubles as its
                // reference id. Otherwise the client id is the service-wide id, and a sequence
                // number tells messages apart.
                if (ctx.isBatchReply()) {
                    msgCtx.setClientID(UniqueIDGenerator.getNextUniqueID(ctx.getUniqueID()));
                    msgCtx.setRefToMessageID(msgCtx.getClientID());
                } else {
                    msgCtx.setClientID(ctx.getUniqueID());
                    msgCtx.setRefToMessageID(UniqueIDGenerator.getNextSequence());
                }
                // This must follow the reference id assignment because setTimeout keys the
                // expiration entry by that id.
                setTimeout(msgEnv, rtTimeout, sendStartTime);
            }
            if (trace) {
                logger.log(Level.DEBUG, "Setting ClientID -" + msgCtx.getClientID());
            }
        }
        do {
            try {
                Consumer consumer = rtCtx.getConsumer();
                if (ctx.getRole() == MOMConstants.Role.CONSUMER) {
                    if (consumer != null) {
                        // The reply destination is recomputed on each attempt because rtCtx may
                        // have moved to another producer after a failure.
                        Destination destination = destinationManager.getDestination(rtCtx.getBindingContext(), consumer.getDestination());
                        msgCtx.setReplyTo(destination);
                    }
                }
                Producer producer = rtCtx.getProducer();
                // If reply needed, set ReplyTo
                if(ctx.getRole() == MOMConstants.Role.PROVIDER){
                    if((ctx.getDirection() & MOMConstants.SEND) == MOMConstants.SEND) {
                        if (producer != null) {
                            DestinationSendAttributes destSendAttrs = producer.getServiceSchema().getServiceAttributes().getServiceOptions().getDestSendAttrs();
                            //inherits origin's replyTo, cant spray replies across many contexts in case of a non-load balanced request
                            Destination destination = DestinationUtils.getMQDestination(destSendAttrs.getReplyToQMgr(), destSendAttrs.getReplyToQ());
                            msgCtx.setReplyTo(destination);
                        }
                    }
                }
                messageId = performSend(msgEnv, rtCtx, sendTimeout, sendStartTime);
                // This flag ends the loop both on success and when retries run out.
                sendExhausted = true;
// FIXME: too many catch clauses redundantly calling onSendFailed
            } catch (com.zendanix.messaging.transform.TransformerException te) {
                logger.log(Level.WARN, te.getMessage(), te.getCause());
                onSendFailed(msgEnv, MessagingException.S_TRANSFORMATION_FAILED, MessagingException.Severity.CRITICAL, te.getMessage(), te, true);
            } catch (Exception e) {
                // update status
                logger.log(Level.WARN, "Retrying - Unable to send to context " + rtCtx.getBindingContext(), e);
                int momErrorCode = onSendException(rtCtx, e);
                rtCtx = producerIter.getNextProducer();
                if(rtCtx == null)
                    onSendFailed(msgEnv, MessagingException.S_PRODUCERS_NOT_AVAILABLE, MessagingException.Severity.CRITICAL, "Exhausted resources while invoking message send", null, true);
                // The thread waits only when iteration wraps back to the first context, so there
                // is one pause per full cycle through the producers rather than one per failure.
                // Calling wait requires holding the monitor of the object waited on; without the
                // synchronized block it throws IllegalMonitorStateException.
                if (rtCtx.equals(firstRTCtx)) {
                    try {
                        synchronized(Thread.currentThread()){
                            Thread.currentThread().wait(retryInterval);
                        }
                    } catch (InterruptedException intrEx) {
                        logger.log(Level.INFO, "Wait thread interrupted!");
                        // The interrupt flag is restored before failing so callers further up
                        // still see the interrupt.
                        Thread.currentThread().interrupt();
                        onSendFailed(msgEnv, momErrorCode, MessagingException.Severity.CRITICAL, "Message send interrupted after " + (sendAttemptCount + 1) + " attempts", e, true);
                    }
                }
                // One retry is counted per failed attempt, not per full cycle.
                retryCnt--;
                if (retryCnt <= 0) {
                    sendExhausted = true;
                    onSendFailed(msgEnv, momErrorCode, MessagingException.Severity.CRITICAL, "Message send failed after " + (sendAttemptCount + 1) + " attempts", e, true);
                }
            } finally {
                if (trace) {
                    logger.log(Level.DEBUG, "Send loop(" + sendAttemptCount + ") time - " + (System.currentTimeMillis() - sendStartTime) + ":"
                            + sendExhausted);
                }
                sendAttemptCount++;
            }
        } while (!sendExhausted);
        return messageId;
    }

    /**
     * Send using Context Load Balancer
     *
     * @param msgEnv - Message envelope
     * @param sendTimeout - The maximum time to wait for a send
     * @param rtTimeout - The time allowed for reply packet
     * @param sendStartTime - The time when the message was being sent
     * @return - The message ID
     * @throws com.zendanix.messaging.util.MessagingException -
     */
    private String sendUsingContextLB(MessageEnvelope msgEnv, long sendTimeout, long rtTimeout, long sendStartTime)
            throws MessagingException
    {
        String messageId = null;
        boolean trace = logger.isEnabledFor(Level.DEBUG);
        int sendAttemptCount = 0;
        MessageContextImpl msgCtx = msgEnv.getMessageContext();
        // Set the replyTo for consumers based on binding IDs
        RTContext rtCtx = null;
        if (ctx.getRole() == MOMConstants.Role.CONSUMER) {
            // Binding ID will already be set
            rtCtx = contextLoadBalancer.getNextProducer(msgCtx.getBindingID());
            // After this check rtCtx is non-null, because onSendFailed throws.
            if (rtCtx == null) {
                onSendFailed(msgEnv, MessagingException.S_PRODUCERS_NOT_AVAILABLE, MessagingException.Severity.CRITICAL, "Invalid BindingID or no producers available", null, true);
            }
            // Need reply ID ?
            if (ctx.isModePoll()) {
                msgCtx.setClientID(UniqueIDGenerator.getNextUniqueID(ctx.getUniqueID()));
            } else {
                /**
                 * Message pump methods will use clientId to correlate received response message with the
                 * sent request message. Additionally, synchronous send will also use the
                 * Exchanger to pass the reply message.
                 */
                if (ctx.isModeSynchronous()) {
                    // Request Exchanger for synchronous send Async reply
                    msgEnv.setExchanger(new Exchanger<MessageEnvelope>());
                }
                if (ctx.isBatchReply()) {
                    msgCtx.setClientID(UniqueIDGenerator.getNextUniqueID(ctx.getUniqueID()));
                    msgCtx.setRefToMessageID(msgCtx.getClientID());
                } else {
                    msgCtx.setClientID(ctx.getUniqueID());
                    msgCtx.setRefToMessageID(UniqueIDGenerator.getNextSequence());
                }
                setTimeout(msgEnv, rtTimeout, sendStartTime);
            }
            if (trace) {
                logger.log(Level.DEBUG, "Setting ClientID -" + msgCtx.getClientID());
            }
            // Get Destination If replyTo defined, set it in the Msg Ctx
            Consumer consumer = rtCtx.getConsumer();
            if (consumer != null) {
                Destination destination = destinationManager.getDestination(rtCtx.getBindingContext(), consumer.getDestination());
                msgCtx.setReplyTo(destination);
            }
        }
        else {
            // PROVIDER: pick the reply context by transport id, or by transport id and replyTo
            if (msgCtx.getReplyTo() == null) {
                // A reply without replyTo is routed by transport id alone and gets its own error
                // code when no context matches.
                rtCtx = contextLoadBalancer.getNextProducer(msgCtx.getTransportId());
                if (rtCtx == null) {
                    onSendFailed(msgEnv, MessagingException.S_INVALID_DESTINATION, MessagingException.Severity.CRITICAL, "Invalid reply destination", null, true);
                }
            } else {
                // The binding id combines transport id and replyTo, the same key
                // sendProviderReplyUsingCtxLBAndRR builds.
                rtCtx = contextLoadBalancer.getNextProducer(Producer.createBindingID(msgCtx.getTransportId(), msgCtx.getReplyTo().toString()));
            }
            if (rtCtx == null) {
                onSendFailed(msgEnv, MessagingException.S_PRODUCERS_NOT_AVAILABLE, MessagingException.Severity.CRITICAL, "Invalid reply context information while invoking send", null, true);
            }
        }
        // Initialize configuration values
        int retryCnt = (1 + rtCtx.getRetryCount());
        long retryInterval = ((rtCtx.getRetryInterval() <= 0) ? 1 : rtCtx.getRetryInterval());
        boolean sendExhausted = false;
        if (trace) {
            logger.log(Level.DEBUG, "Send start time " + sendStartTime + " ReplyToLB - " + rtCtx.getBindingContext());
        }
        do {
            try {
                messageId = performSend(msgEnv, rtCtx, sendTimeout, sendStartTime);
                sendExhausted = true;
            } catch (com.zendanix.messaging.transform.TransformerException te) {
                logger.log(Level.WARN, te.getMessage(), te.getCause());
                onSendFailed(msgEnv, MessagingException.S_TRANSFORMATION_FAILED, MessagingException.Severity.CRITICAL, te.getMessage(), null, true);
            } catch (Exception e) {
                logger.log(Level.INFO, "Retrying - Unable to send to context " + rtCtx.getBindingContext(), e);
                // Update status
                int momErrorCode = onSendException(rtCtx, e);
                try {
                    synchronized(Thread.currentThread()){
                        Thread.currentThread().wait(retryInterval);
                    }
                } catch (InterruptedException intrEx) {
                    logger.log(Level.INFO, "Wait thread interrupted!");
                    Thread.currentThread().interrupt();
                    onSendFailed(msgEnv, momErrorCode, MessagingException.Severity.CRITICAL, "Message send interrupted after " + (sendAttemptCount + 1) + " attempts", e, true);
                }
                retryCnt--;
                if (retryCnt <= 0) {
                    sendExhausted = true;
                    // The exception is built only to get a unique id that ties this log line to
                    // the failure.
                    String errorMsg = new MessagingException(MessagingException.S_SEND_FAILED,
                            MessagingException.Severity.CRITICAL, "").getUniqueId() + " Send failed to destination "
                            + rtCtx.getProducer().getDestination();
                    logger.log(Level.ERROR, errorMsg);
                    onSendFailed(msgEnv, momErrorCode, MessagingException.Severity.CRITICAL, "Message send failed after " + (sendAttemptCount + 1) + " attempts", e, true);
                }
            } finally {
                if (trace) {
                    logger.log(Level.DEBUG, "Send loop(" + sendAttemptCount + ") time - " + (System.currentTimeMillis() - sendStartTime) + ":"
                            + sendExhausted);
                }
                sendAttemptCount++;
            }
        } while (!sendExhausted);
        return messageId;
    }

    /**
     * Method to handle producer exceptions
     *
     * @param rtCtx -
     * @param e -
     */
    // FIXME: handle each exception type specifically
    private int onSendException(RTContext rtCtx, Exception e) {

        // Check logging mode
        boolean trace = logger.isEnabledFor(Level.DEBUG);
        boolean validateConnectionNeeded = true;
        int momReasonCode = MessagingException.S_SEND_FAILED_AFTER_RETRY;

        // javax.jms.IllegalStateException is also a JMSException, so it additionally goes through
        // the JMSException branch below.
        if (e instanceof javax.jms.IllegalStateException){
            connectionManager.setFailedConnectionStatus(rtCtx.getBindingContext(), BindingContext.FailType.RESOURCE_RECYCLE);
            logger.log(Level.WARN, "IllegalState - reconnecting context " + rtCtx);
        }
        if (e instanceof MessagingException) {
            MessagingException msgEx = (MessagingException) e;
            // A closing producer or an empty producer pool is not a connection fault, so the
            // connection is not validated. Any other MessagingException recycles the connection.
            if(msgEx.getErrorCode() == MessagingException.S_PRODUCER_CLOSING ||
                    msgEx.getErrorCode() == MessagingException.S_PRODUCER_POOL_EMPTY ){
                validateConnectionNeeded = false;
            } else {
                connectionManager.setFailedConnectionStatus(rtCtx.getBindingContext(), BindingContext.FailType.RESOURCE_RECYCLE);
                logger.log(Level.WARN, "Exhausted resources - reconnecting context " + rtCtx);
            }
        }
        if (e instanceof JMSException) {
            JMSException jmsEx = (JMSException) e;
            logger.log(Level.WARN, " Error code [" +  jmsEx.getErrorCode() + "] ",  jmsEx.getLinkedException());
            // FIXME: This is MQ specific code, it should not live here.
            // For queue connections perform queue put enabled checks
            if (rtCtx.getBindingContext().getConnectionType()
                    == MOMConstants.ConnectionType.WMQ_QUEUE)
            {
                // The MQ reason code is read from the linked exception only for WMQ queue
                // connections. For other connection types the reason code stays
                // S_SEND_FAILED_AFTER_RETRY.
                int reasonCode = com.zendanix.jms.utils.ExceptionUtils.getLinkedExceptionCode(jmsEx);
                if (com.zendanix.jms.utils.ExceptionUtils.isMQQueueFullReasonCode(reasonCode)) {
                    momReasonCode = MessagingException.S_SEND_FAILED_QUEUE_FULL;
                    String errorMsg = new MessagingException(
                            MessagingException.S_SEND_FAILED_QUEUE_FULL,
                            MessagingException.Severity.WARNING, "").getUniqueId()
                            + " Unable to send message - Queue Full - "
                            + rtCtx.getProducer().getDestination() + " "
                            + rtCtx.getBindingContext().getTransportId()
                            + " ServerReasonCode " + reasonCode;
                    alertPublisher.sendAlert(new AlertImpl(
                            ctx.getServiceName(),
                            momReasonCode,
                            MessagingException.Severity.WARNING,
                            errorMsg, String.valueOf(reasonCode), jmsEx.getMessage(),
                            jmsEx, System.currentTimeMillis()));
                    logger.log(Level.WARN, errorMsg);
                    // A full queue does not indicate a broken connection, so validation is
                    // skipped. A failure alert and a qfull count are raised instead.
                    validateConnectionNeeded = false;
                    MOMMetricsCollector.updateCountWithKey(ctx.getEndPoint(), ctx.getServiceName(), ctx.getRole(), "send", "qfull");
                } else if (com.zendanix.jms.utils.ExceptionUtils.isMQQueuePutDisabledReasonCode(reasonCode)) {
                    momReasonCode = MessagingException.S_SEND_FAILED_PUT_INHIBIT;
                    String errorMsg = new MessagingException(
                            MessagingException.S_SEND_FAILED_PUT_INHIBIT,
                            MessagingException.Severity.WARNING, "").getUniqueId()
                            + " Unable to send message - Put Inhibit - "
                            + rtCtx.getProducer().getDestination() + " "
                            + rtCtx.getBindingContext().getTransportId()
                            + " ServerReasonCode - " + reasonCode;
                    alertPublisher.sendAlert(new AlertImpl(
                            ctx.getServiceName(),
                            momReasonCode,
                            MessagingException.Severity.WARNING,
                            errorMsg,
                            String.valueOf(reasonCode),
                            jmsEx.getMessage(),
                            jmsEx, System.currentTimeMillis()));
                    logger.log(Level.WARN, errorMsg);
                    // Put inhibit is treated like a full queue: alert, count, no connection
                    // validation.
                    validateConnectionNeeded = false;
                    MOMMetricsCollector.updateCountWithKey(ctx.getEndPoint(), ctx.getServiceName(), ctx.getRole(), "send", "putInhibit");
                }
            }
        }

        if(validateConnectionNeeded)
            connectionManager.validateConnection(rtCtx);

        if (trace) {
            logger.log(Level.DEBUG, connectionManager.toString());
        }

        // Every failed attempt counts as a communication error, whatever its type.
        MOMMetricsCollector.updateCommunicationError(ctx.getEndPoint(), ctx.getServiceName(),
                ctx.getRole(), "send");
        // The returned code becomes the error code of the final failure when retries run out.
        return momReasonCode;
    }

    /**
     * Method to set timeout
     *
     * @param msgEnv - The message envelope
     * @param rtTimeout -
     * @param sendStartTime -
     */
    private void setTimeout(MessageEnvelope msgEnv, long rtTimeout, long sendStartTime) {
        if (ctx.getExpirationHandler() != null && ctx.getDirection() == 3) {
            long expireTime;
            if (ctx.isModeSynchronous()) {
                // use the passed in timeout
                expireTime = rtTimeout + sendStartTime;
            } else if (ctx.isModeASynchronous() && rtTimeout > 0){
                // For example, a start time of 10000 and a reply timeout of 2000 expire at 12000.
                // A non-positive async timeout falls back to the service timeout.
                expireTime = rtTimeout + sendStartTime;
            }else{
                // use the combined timeout, this service
                expireTime = ctx.getTimeout() + sendStartTime;
            }
            if (logger.isEnabledFor(Level.DEBUG)) {
                logger.log(Level.DEBUG, "Message will timeout at " + new Date(expireTime));
            }
            msgEnv.setExpiration(expireTime);
            msgEnv.setTimeout(expireTime);
            // The expiration entry is keyed by the reference id, which invokeOnError uses to
            // expire it on failure.
            msgEnv.setKey(msgEnv.getMessageContext().getRefToMessageID());
            if (ctx.isModeSynchronous()) {
                // Use a non-flat envelope, since message will not be stored for
                // retransmission
                MessageEnvelope dummyEnvelope = new MessageEnvelope(msgEnv, false);
                ctx.getExpirationHandler().add(dummyEnvelope.getKey(), dummyEnvelope);
            } else {
                ctx.getExpirationHandler().add(msgEnv.getKey(), msgEnv);
            }
        }
    }

    /**
     * Method to report message send failure
     */
    private void onSendFailed(MessageEnvelope msgEnv, int exceptionCode, MessagingException.Severity severity, String errMsg, Exception ex, boolean invokeCallback)
            throws MessagingException
    {
        logger.log(Level.DEBUG, "Send Failed");
        MOMMetricsCollector.updateCountWithKey(ctx.getEndPoint(), ctx.getServiceName(), ctx.getRole(), "send", "sFail");

        // onSendFailed never returns normally. Every caller relies on this: code after a call such
        // as a null context check runs only when that call was skipped.
        MessagingException msgEx = new MessagingException(exceptionCode, severity, errMsg, ex);
        if(invokeCallback)
        {
            invokeOnError(msgEnv, msgEx);
        }

        throw msgEx;
    }

    /**
     * Method to report onMessage callback exception
     *
     * @param msgEnv
     *            message envelope
     * @param e
     *            exception
     */
    protected void invokeOnError(MessageEnvelope msgEnv, MessagingException e) {
        // This drops the failed request's pending entry so it does not stay registered after the
        // error is reported.
        if (ctx.getExpirationHandler() != null && msgEnv.getKey() != null) {
            ctx.getExpirationHandler().expire(msgEnv.getKey());
        }

        if (ctx.getErrorListener() != null) {
            ctx.getErrorListener().onError(msgEnv.getMessageContext(), e);
        }
    }

    /**
     * Method to create the producer thread pool
     */
    private void createResources() {

        // Retrieve Number of Parallel senders
        DestinationSendAttributes attribs = ctx.getProducerServiceSchema().getServiceAttributes().getServiceOptions().getDestSendAttrs();

        logger.info("Creating Producer thread pool with minSize " + attribs.getMinProducerThreadCount() + " and maxSize " + attribs.getMaxProducerThreadCount() );

        // Create Thread Pool
        threadPool = new BlockingThreadPoolExecutor(
                attribs.getMinProducerThreadCount(),
                attribs.getMaxProducerThreadCount(),
                10L,
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new DefaultThreadFactory("" +
                        ctx.getServiceName() + " - MOM Producer Thread "));

        lastThreadPoolMonitorTime = System.currentTimeMillis();

        logger.info("Created Producer thread pool");

        logger.info("Producer createResources completed");

    }

    /**
     * Shuts down the producer thread pool and closes all producers.
     *
     * @throws com.zendanix.messaging.util.MessagingException -
     */
    synchronized void close() throws MessagingException {
        try {
            if (threadPool != null && !isPoolDown()) {
                // shutdown() stops new submissions but returns without waiting for running sends
                // before the producers below are closed.
                threadPool.shutdown();
            }
        } catch (SecurityException se) {
            throw new MessagingException(MessagingException.S_PRODUCER_THREADPOOL_SHUTDOWN_FAILED,
                    MessagingException.Severity.CRITICAL, "Error during service shutdown", se);
        }

        for (Iterator<RTContext> it = ctx.getContextList().iterator(); it.hasNext();) {
            RTContext rtContext = it.next();
            Producer p = rtContext.getProducer();
            if (p != null) {
                p.close();
            }
        }
    }

    boolean isPoolDown() {
        return threadPool.isShutdown();
    }

    public ServiceContext getServiceContext() {
        return ctx;
    }

    /**
     * @return - The producer pool
     */
    BlockingThreadPoolExecutor getProducerPool() {
        return threadPool;
    }

    /**
     * Sends an alert when, after the alert interval has passed, the share of used pool threads is at or above the threshold.
     */
    public void alertSenderPoolUsage() {
        // The pool is checked at most once per interval. The timestamp is reset whether or not an
        // alert was sent.
        if (threadPool != null && ((System.currentTimeMillis() - (lastThreadPoolMonitorTime)) > alertTimeInterval)) {
            double maxPoolSize = threadPool.getMaximumPoolSize();
            // Usage is the used share of the maximum pool. For example, a maximum of 20 with 4
            // available gives 16 / 20 = 0.8, which alerts at a threshold of 0.8.
            double curPoolSize = maxPoolSize - threadPool.getAvailableCount();
            if (((curPoolSize / maxPoolSize) >= alertThreshold)) {
                String errorMsg = " Send Thread Pool over " + (alertThreshold * 100.0) + "% used. Factor=("
                        + curPoolSize + "/" + maxPoolSize + ") for service " + ctx.getServiceName();
                logger.log(Level.DEBUG, errorMsg);
                alertPublisher.sendAlert(new ThreadPoolAlertImpl(ctx.getServiceName(),
                        MessagingException.S_SEND_POOL_OVER_THRESHOLD, errorMsg, MessagingException.Severity.WARNING,
                        System.currentTimeMillis(), threadPool.getCorePoolSize(), threadPool.getMaximumPoolSize(), (int) curPoolSize));
            }
            lastThreadPoolMonitorTime = System.currentTimeMillis();
        }
    }

}

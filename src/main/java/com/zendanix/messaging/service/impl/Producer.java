/*
 * Wraps one JMS session that sends to one destination for a service. createResources must run
 * first: it opens a non-transacted, auto-acknowledge session on the binding's connection,
 * replacing any earlier one, and resolves the destination. sendMessage then holds the shared lock
 * while it creates a producer and a text or bytes message, runs the service's send transformer,
 * and sends with the schema's delivery mode, priority and time-to-live. It copies the
 * provider-assigned ID, timestamp and expiration into the message context, then closes the
 * producer and releases the lock. Every session call in the create and send methods runs under
 * this lock, because a JMS session must not be used by several threads at once.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.jms.utils.DestinationUtils;
import com.zendanix.messaging.config.ConfigurationManager;
import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.config.MOMDefaults;
import com.zendanix.messaging.config.ServiceSchema;
import com.zendanix.messaging.service.MessageContext;
import com.zendanix.messaging.transform.TransformerException;
import com.zendanix.messaging.util.MessagingException;
import com.zendanix.messaging.util.StatCollector;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Producer class encapsulates a jms session. 
 *
 */
class Producer {
    private static final Logger logger = 
        Logger.getLogger(Producer.class.getName());

    
    protected Session session;
    protected ServiceSchema svcSchema;
    /**
     * An empty name means a temporary queue; it is replaced by the queue's real name once the
     * destination object is resolved.
     */
    protected String destination;
    protected ServiceContext ctx;
    /**
     * Non-fair lock guarding the session; callers wait at most maxWaitTime milliseconds and fail
     * with S_SESSION_LOCK_ACQ_FAILED on timeout.
     */
    protected final Lock lock = new ReentrantLock(false);
    /**
     * Wait limit in milliseconds; the constructor replaces it with the property read below, which
     * uses the same default.
     */
    private long maxWaitTime = MOMDefaults.MAX_SESSION_WAIT_TIME;
    protected DestinationManager destinationManager;
    protected boolean statisticsEnabled;
    protected volatile BindingContext bindingContext;
    
    Producer(ServiceSchema svcSchema,String destination,
                ServiceContext svcCtx,
                DestinationManager destinationManager,
                ConfigurationManager configurationManager) {
        // Read once at construction, so changing the property later has no effect on this
        // producer.
        maxWaitTime = configurationManager.getPropertiesManager().
        						getLongProperty("mom.session.maxLockWaitInterval",MOMDefaults.MAX_SESSION_WAIT_TIME);
        statisticsEnabled = configurationManager.isStatisticsEnabled();
        this.svcSchema = svcSchema;
        this.destination = destination;
        this.ctx = svcCtx;
        this.destinationManager = destinationManager;
    }

    /**
     * Must be called before createMessage, createProducer or sendMessage, which all use the
     * session field without a null check.
     */
    void createResources(BindingContext bindingContext) 
    throws MessagingException {
        this.bindingContext = bindingContext;
        boolean trace = logger.isEnabledFor(Level.DEBUG);
        Connection connection = bindingContext.getConnection();
        if (connection == null){
            //Should not come here without connection
            throw new MessagingException(MessagingException.S_CONNECTION_FAILED,
                    MessagingException.Severity.CRITICAL, "Unable to create Connection to "+bindingContext);
        }
        
        // Closing the old session lets this method be called again for the same producer. A close
        // failure is only logged, so a new session is still created.
        if(session != null){
            try{
                session.close();
            } catch(JMSException e){
                logger.debug("Unable to close session ",e.getLinkedException());
            }
        }
        
        //
        // Create a session for this producer
        //
        try {
            // Non-transacted, so each send is delivered on its own; the acknowledge mode matters
            // only for receiving.
            session = connection.createSession(
                false,Session.AUTO_ACKNOWLEDGE);
        } catch (JMSException jmsEx) {
            throw new MessagingException (
                MessagingException.S_SESSION_CREATION_FAILED,
                MessagingException.Severity.CRITICAL,
                "Failed to create message session for "+bindingContext,
                jmsEx);
        }
		
        // If the destination check throws, the fresh session is closed before rethrowing so no
        // open session is left; the field still points at the closed session, and the next
        // createResources call closes it again.
        try {
            if(!isValidDestination(bindingContext)) {
                throw new MessagingException (
                    MessagingException.S_INVALID_DESTINATION,
                    MessagingException.Severity.CRITICAL,
                    "Invalid destination");
            }
        } catch(MessagingException e){
            if(session != null){
                try{
                    session.close();
                } catch(JMSException jmsEx){
                    logger.info("Error closing session "+destination,jmsEx);
                }
            }
            throw e;
        }
        if(trace){
            logger.log(Level.DEBUG, 
            		"Verified destination for producer with binding - "+bindingContext);
        }
    }
    
    /**
     * Returns null, after logging, when interrupted while waiting for the lock, so callers must
     * expect a null message; the lock is held only while the message is created.
     */
    public Message createMessage(MessageContext msgCtx) throws MessagingException,JMSException {
        BytesMessage message = null;
        boolean isLocked = false;
        try{
            isLocked = lock.tryLock(maxWaitTime, 
            											TimeUnit.MILLISECONDS);
            if(!isLocked){
                throw new MessagingException(MessagingException.S_SESSION_LOCK_ACQ_FAILED, 
                        MessagingException.Severity.CRITICAL, "Error acquiring message resources");
            }
            message = session.createBytesMessage();
        }catch(InterruptedException e){
            logger.log(Level.INFO,"Could not acquire lock");
        }finally{
            if(isLocked){
                lock.unlock();
            }
        }
        return message;
    }
    
    /**
     * The transformer fills the given message in place from the envelope; the same object is
     * returned.
     */
    public Message updateMessage(MessageEnvelope msgEnv,Message message) throws JMSException,MessagingException,TransformerException {
        //
        // Performing message transformation
        //
        ctx.getSendTransformer().onMessageOut(msgEnv, message,ctx);
        return message;
    }
    
    
    /**
     * Resolves the destination outside the lock and creates the producer under it. Returns null if
     * interrupted while waiting. The caller owns the producer and must close it, for example with
     * recycleMessageProducer.
     */
    public MessageProducer createProducer(BindingContext bindingContext) throws MessagingException,JMSException {
        MessageProducer producer = null;
        Destination destnObj = destinationManager.getDestination(bindingContext, destination, session);
        // Same temporary-queue rule as in isValidDestination: the empty name is replaced by the
        // generated queue name.
        if("".equals(destination)){
            //Assume a temporary queue
            destination = ((TemporaryQueue)destnObj).getQueueName();
        }
        
        boolean isLocked = false;
        try{
            isLocked = lock.tryLock(maxWaitTime, 
            											TimeUnit.MILLISECONDS);
            if(!isLocked){
                throw new MessagingException(MessagingException.S_SESSION_LOCK_ACQ_FAILED, 
                        MessagingException.Severity.CRITICAL, "Error acquiring message resources");
            }
            producer = session.createProducer(destnObj);
        }catch(InterruptedException e){
            logger.log(Level.INFO,"Could not acquire lock");
        }finally{
            if(isLocked){
                lock.unlock();
            }
        }
        return producer;
    }
    
    
    /**
     * Returns the provider-assigned JMS message ID. On any failure after the lock is taken, the
     * producer is still closed and the lock released.
     */
    public String sendMessage(MessageEnvelope msgEnv, BindingContext bindingContext,long sendStartTime) 
    throws JMSException,MessagingException,TransformerException {
        boolean trace = logger.isEnabledFor(Level.DEBUG);
        MessageProducer msgProducer = null;
        Message jmsMessage = null;
        String messageId = null;
        // Uses the overload without a session, unlike createProducer and isValidDestination.
        Destination destObj = destinationManager.getDestination(bindingContext,destination);
        long lockWaitTime = 0, producerCreateTime=0,msgCreateTime=0;
        boolean isLocked = false;
        try{
            long curTime = System.currentTimeMillis();
            isLocked = lock.tryLock(maxWaitTime,TimeUnit.MILLISECONDS);
            // Time spent waiting for the lock, reported to the stat collector after a successful
            // send.
            lockWaitTime = (System.currentTimeMillis() - curTime);
            if(!isLocked){
                throw new MessagingException(MessagingException.S_SESSION_LOCK_ACQ_FAILED,
                        MessagingException.Severity.CRITICAL, "Error acquiring message resources");
            }
            curTime = System.currentTimeMillis();
            msgProducer = session.createProducer(destObj);
            producerCreateTime = System.currentTimeMillis() - curTime;
            if(trace){
            	logger.log(Level.DEBUG, "Producer created for  -" +destObj);
            }
            curTime = System.currentTimeMillis();
            // A bitmask test: a text message is chosen whenever the TEXT bit is set, even if other
            // transformation bits are set too; otherwise a bytes message is used.
            if((ctx.getSendTransformationType() &  MOMConstants.TransformationType.TEXT.value()) 
            		== MOMConstants.TransformationType.TEXT.value()){
            	jmsMessage = session.createTextMessage();
            } else {
            	jmsMessage = session.createBytesMessage();
            }
            msgCreateTime = System.currentTimeMillis() - curTime;            
        }catch(InterruptedException e){
            logger.log(Level.INFO,"Interrupted while acquiring session lock");
            // Restores the interrupt flag before converting the interrupt into a
            // MessagingException, so callers can still see it.
            Thread.currentThread().interrupt();
            throw new MessagingException(MessagingException.S_SESSION_LOCK_ACQ_FAILED,
                    MessagingException.Severity.CRITICAL, "Interrupted while acquiring message resources", e);
        }finally{
            // the session stays locked through the send below, unless creating the message failed
            if(isLocked && jmsMessage == null){
                // Only on this early path is the producer closed and the lock released here. When
                // a message exists, the lock stays held until the finally of the send block below.
                recycleMessageProducer(msgProducer);
                lock.unlock();
            }
        }
        try{
	        //  
	        // Add message properties
	        MessageContextImpl msgCtx = msgEnv.getMessageContext();
	        // Marks the message as a request when this side plays the CONSUMER role, otherwise as
	        // a reply.
	        msgCtx.setUserProperty("MOM_MESSAGE_TYPE", (ctx.getRole() == MOMConstants.Role.CONSUMER) ?
	                "request":"reply");
			//Performing Message Transformation
	        updateMessage(msgEnv, jmsMessage);
	        // Taken after transformation, so the API latency includes transform time and the JMS
	        // latency covers only the send.
	        long curTime = System.currentTimeMillis();
	        if(statisticsEnabled ){
	            // Stored as a decimal millisecond string, the form that
	            // ProviderMessageHandler.dispatch parses with Long.parseLong to compute receive
	            // latency.
	            jmsMessage.setStringProperty(ctx.getRole() ==
	                MOMConstants.Role.CONSUMER ? "MOM_REQUEST_TIMESTAMP":
	                    "MOM_REPLY_TIMESTAMP",
	                String.valueOf((curTime))
	            );
	        }
    		// If the producer is null or the binding is not connected, nothing is sent and
    		// S_PRODUCER_CREATION_FAILED is thrown; the finally still cleans up.
    		if(msgProducer != null && bindingContext.hasConnected()){
	            msgProducer.send(
	                    jmsMessage,getDeliverMode().value(),
	                    getPriority(),getTimeToLive()
	            );
	            // The ID, timestamp and expiration are set by the provider during send, so they
	            // are read only afterwards.
	            messageId = jmsMessage.getJMSMessageID();
	            msgCtx.setTimeStamp( jmsMessage.getJMSTimestamp());
	            msgCtx.setExpirationTimeStamp( jmsMessage.getJMSExpiration());
	            msgCtx.setMessageID(messageId);
	            StatCollector collector = ctx.getStatCollector();
	            if(collector != null){
	                collector.incrementSendCount();
	                // Example: sendStartTime 1000, curTime 1012, and the send finishing at 1020
	                // give an API latency of 12 and a JMS latency of 8.
	                collector.addSendAPILatency((curTime-sendStartTime));
	                collector.addSendJMSLatency((System.currentTimeMillis()-curTime));
	                collector.addSendMsgSize(msgCtx.getMessageLength());
	                collector.addSendMessageCreateTime(msgCreateTime);
	                collector.addSendProducerCreateTime(producerCreateTime);
	                collector.addSendProducerLockWaitTime(lockWaitTime);
	            }
	            if(trace){
	                logger.log(Level.DEBUG, "Message sent with ID "+
	                        jmsMessage.getJMSMessageID() +" to "+
	                        msgProducer.getDestination());
	            }
	            // Uses the resolved destination name, so a temporary queue contributes its
	            // generated name.
	            msgCtx.setBindingID(createBindingID(bindingContext.getTransportId(),
	                    this.destination));
            } else {
            	throw new MessagingException(MessagingException.S_PRODUCER_CREATION_FAILED, 
                        MessagingException.Severity.CRITICAL,
                        "Exhausted resources while invoking message send "+
                        bindingContext);  
            }
        } finally{
        	// Pairs with the successful tryLock above; this path is reached only when the message
        	// was created, and so only while the lock is held.
        	recycleMessageProducer(msgProducer);
        	lock.unlock();
        }
        return messageId;
    }
    
    /**
     * Creates a binding to uniquely identify the destinations...
     * @param transportId
     * @param destinationName
     * @return transport id followed by the last path segment of the destination, without its query
     */
    static String createBindingID(String transportId,String destinationName){
        // Keeps the text after the last slash, then drops everything from the last question mark.
        // Example: transportId "t1" and "a/b/orders?x=1" give "t1orders". A null name throws
        // NullPointerException.
        String dest=destinationName;
        int idx1 = dest.lastIndexOf("/");
        if(idx1!=-1){
            dest=dest.substring(idx1+1);
        }
        
        int idx2 = dest.lastIndexOf("?");
        if(idx2!=-1){
            dest=dest.substring(0,idx2);
        }
        return transportId+dest;
    }

    public MessageProducer getMessageProducer(BindingContext bindingContext) throws JMSException, MessagingException {
        return createProducer(bindingContext);
    }

    /**
     * A null producer is ignored, and close failures are logged at debug level, so cleanup in
     * finally blocks does not throw a JMSException.
     */
    public void recycleMessageProducer(MessageProducer producer) {
        if (producer == null) {
            return;
        }
        try {
			try {
				producer.close();
				if(logger.isEnabledFor(Level.DEBUG)){
				    logger.log(Level.DEBUG, "Recycled producer: " + producer);
				}
			} catch (JMSException jmsEx) {
				logger.log(Level.DEBUG, "Error closing producer: " + jmsEx
				    , jmsEx.getLinkedException());
			}
        } finally {
        	producer = null;
        }
    }
    
    /**
     * Returns true or throws. The destination is marked non-JMS when either the RPPC bit is set
     * and JMS properties are unsupported, or the receive attributes flag a non-JMS client; &&
     * binds tighter than ||.
     */
    private boolean isValidDestination(BindingContext bindingContext) throws MessagingException{
        Destination destnObj = destinationManager.getDestination(bindingContext,destination,session);
        if(
            ((ctx.getSendTransformationType() & MOMConstants.TransformationType.RPPC.value())
            ==MOMConstants.TransformationType.RPPC.value()) &&
            svcSchema.getServiceAttributes().getServiceOptions().
            isSupportJMSProperties() == false
            || svcSchema.getServiceAttributes().getServiceOptions().
                getDestReceiveAttrs().isNonJMSClient()
            ){
            DestinationUtils.setNonJMSAttribute(destnObj);
        }
        
        try{
             //Assume a temporary queue
            if("".equals(destination)){
                // Cast assumes the manager returns a TemporaryQueue for an empty name; resolving
                // the name here lets later sends and binding IDs use it.
                destination = ((TemporaryQueue)destnObj).getQueueName();
            }
        }catch(JMSException jmsEx){
            throw new MessagingException(MessagingException.S_INVALID_DESTINATION, 
                    MessagingException.Severity.CRITICAL, "Destination not defined", jmsEx);
        }
        return true;
    }
    
    public int getRetryCount() {
        return this.svcSchema.getServiceAttributes().getServiceOptions().
        getDestSendAttrs().getRetryCount();
    }
    
    public long getRetryInterval() {
        return this.svcSchema.getServiceAttributes().getServiceOptions().
        getDestSendAttrs().getRetryIntervalInMilliSeconds();
    }

	public int getMinProducerThreadCount() {
		return this.svcSchema.getServiceAttributes().getServiceOptions().
        getDestSendAttrs().getMinProducerThreadCount();
	}

	public int getMaxProducerThreadCount() {
		return this.svcSchema.getServiceAttributes().getServiceOptions().
        getDestSendAttrs().getMaxProducerThreadCount();
	}
	
    public ServiceSchema getServiceSchema() {
        return this.svcSchema;
    }
    
    /**
     * Time-to-live in milliseconds; with getPriority and getDeliverMode it supplies the arguments
     * of the send call in sendMessage.
     */
    public long getTimeToLive() {
        return this.svcSchema.getServiceAttributes().getServiceOptions().
        getDestSendAttrs().getTimeToLiveInMilliSeconds();
    }
    
    public int getPriority() {
        return this.svcSchema.getServiceAttributes().getServiceOptions().
        getDestSendAttrs().getPriority();
    }
    
    public MOMConstants.DeliveryModeType getDeliverMode() {
        return this.svcSchema.getServiceAttributes().getServiceOptions().
        getDestSendAttrs().getDeliveryMode();
    }
    
    public String getDestination(){
    	return destination;
    }
    
    /**
     * The session field is cleared only when close succeeds. On a JMSException the stack trace is
     * printed, and true is returned in every case.
     */
    public boolean close() {
        try{
            if ( session != null ) {
            	session.close();
            	if(logger.isEnabledFor(Level.DEBUG)){
                    logger.log(Level.DEBUG, "Service " + svcSchema.getServiceName()+
                    		"Closed session ");
                }
            	// Clearing the field makes a repeated close a no-op; createResources then skips
            	// closing an old session.
            	session = null;
            }
        } catch ( JMSException ex ) {
            ex.printStackTrace();
        }
        return true;
    }
    @Override
    public int hashCode(){
        // Multiplies the three hashes, with null counting as 1, so the value changes when the
        // session is replaced or a temporary queue name is resolved.
        int hash=1;
        hash *= ((null==this.destination)?1:destination.hashCode());
        hash *= ((null==this.session)?1:session.hashCode());
        hash *= ((null==this.svcSchema)?1:svcSchema.hashCode());
        return hash;
    }
}

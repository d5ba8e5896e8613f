/*
 * Wraps a single JMS session and at most one MessageConsumer for a service. createResources must
 * run first: it remembers the binding context and swaps in a new session from that context's
 * connection, closing any previous one. startListener picks a message selector, closes the current
 * consumer through stopListener and creates a new one on the session with the stored listener
 * attached. close stops the listener and releases the session. A lock serialises consumer creation
 * and session recovery, while start and stop synchronise on the instance.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.jms.utils.ExceptionUtils;
import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.config.ServiceSchema;
import com.zendanix.messaging.service.Service;
import com.zendanix.messaging.util.MessagingException;
import com.zendanix.messaging.util.UniqueIDGenerator;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SingleSessionConsumer implements Consumer 
{

    private static final Logger logger = Logger.getLogger(SingleSessionConsumer.class.getName());
    
    /**
     * Replaced by every createResources call and nulled by close; createConsumer refuses to run
     * while it is null.
     */
    private Session session;
    private ServiceSchema svcSchema;
    /**
     * Null until startListener succeeds, and null again after stopListener whether or not the
     * close succeeded.
     */
    private javax.jms.MessageConsumer consumer; 
    /**
     * Only stored here; attached to a JMS consumer when startListener next creates one.
     */
    private MessageListener listener;
    /**
     * An empty string makes the destination manager supply a temporary queue; the name is then
     * replaced by that queue's generated name.
     */
    private String destination;
    
    private MOMConstants.Role role;
    private String uniqueId;
    private Service.Mode mode;
    private BindingContext bContext;
    /**
     * Non-fair lock that keeps session recovery and consumer creation from overlapping on the
     * shared session.
     */
    private final Lock consumerLock = new ReentrantLock(false);

    private DestinationManager destinationManager;
    SingleSessionConsumer(ServiceSchema svcSchema, 
                             String destination,
                             MOMConstants.Role role,
                             String uniqueId,
                             Service.Mode mode, 
                             DestinationManager destinationManager)
    {
        this.svcSchema = svcSchema;
        this.destination = destination;
        this.role = role;
        this.uniqueId = uniqueId;
        this.mode = mode;
        this.destinationManager = destinationManager;
    }
        
    public String getDestination() {
        return destination;
    }

    public MessageConsumer getConsumer()
    {
        return this.consumer;
    }

    
    public void createResources(BindingContext bindingContext) 
    												throws MessagingException
    {
        // The binding context is remembered before the connection check, so a later startListener
        // uses it even when this call fails for lack of a connection.
        if (bindingContext == null) {
            throw new MessagingException(MessagingException.S_INVALID_BINDING_CONTEXT, 
                                MessagingException.Severity.CRITICAL, 
                                "Invalid infrastructure definition");
        }
        bContext = bindingContext;
        javax.jms.Connection connection = bindingContext.getConnection();
        if (connection == null) {
            throw new MessagingException(MessagingException.S_CONNECTION_FAILED, 
            		MessagingException.Severity.CRITICAL, "Unable to create Connection to "+bindingContext);
        }
        
        // A previous session is closed first; if that close fails, the failure is only logged and
        // the reference is overwritten by the new session below.
        if (session != null) {
            try {
                session.close();
                session = null;
            } catch (JMSException e) {
                logger.info("Unable to close session ", e.getLinkedException());
            }
        }
		try {
            // Non-transacted session using the acknowledgement mode configured for receiving in
            // the service schema.
            session = connection.createSession(false, 
                  svcSchema.getServiceAttributes()
                    .getServiceOptions()
                    .getDestReceiveAttrs()
                    .getAckModeValue());

        } catch (JMSException jmsEx) {
        	throw new MessagingException(MessagingException.S_SESSION_CREATION_FAILED, 
        						MessagingException.Severity.CRITICAL, 
                                "Failed to create message session for "
                                  + bindingContext, jmsEx);
        }
    }
    
    public void recoverSession() throws MessagingException{
        try {
            // Asks the session to redeliver unacknowledged messages while holding the consumer
            // lock. Any failure, including a missing session, becomes a WARNING-level recover
            // error.
            consumerLock.lock();
            session.recover();
        } catch (JMSException e) {
            throw new MessagingException(MessagingException.S_CONSUMER_RECOVER_FAILED, MessagingException.Severity.WARNING, "Session recovery failed ",
                    e);
        } catch (Exception e) {
            throw new MessagingException(MessagingException.S_CONSUMER_RECOVER_FAILED, MessagingException.Severity.WARNING, "Session recovery failed ",
                e);
        } finally {
            consumerLock.unlock();
        }
    }
    
    public javax.jms.MessageConsumer createConsumer(BindingContext bindingContext, 
    		String selector) throws MessagingException
	{
    	// createResources must have run first; otherwise this fails as a CRITICAL creation error
    	// that names the selector.
    	if (session == null) {
    		throw new MessagingException(MessagingException.S_CONSUMER_CREATION_FAILED, 
    				MessagingException.Severity.CRITICAL, "Session is closed "+selector);
    	}
    	// Resolved before the lock is taken; for an empty destination name the result must be a
    	// temporary queue, as the cast below requires.
    	Destination destnObj = destinationManager.getDestination(bindingContext, destination, session );           

    	try {
                consumerLock.lock();
    		javax.jms.MessageConsumer mConsumer = null;
    		// Once the name is replaced, later calls take the other branch with the generated
    		// name. This branch ignores the selector argument and passes a null selector when
    		// noLocal is set.
    		if ("".equals(destination)) {
    			// An empty destination is a temporary queue; take the name
    			// generated for it by the session
    			destination = ((javax.jms.TemporaryQueue)destnObj).getQueueName(); 
        		if (svcSchema.getServiceAttributes().getServiceOptions().isNoLocal()) {
        			mConsumer = session.createConsumer(destnObj, null, svcSchema
        					.getServiceAttributes().getServiceOptions()
        					.isNoLocal());
        		} else {
        			mConsumer = session.createConsumer(destnObj);
        		}
    		} else {
	            // With noLocal enabled, the three-argument form also suppresses messages published
	            // over this consumer's own connection.
	            if (svcSchema.getServiceAttributes().getServiceOptions().isNoLocal()) {
	                mConsumer = session.createConsumer(destnObj,
	                                                  selector,
	                                                  svcSchema.getServiceAttributes()
	                                                     .getServiceOptions()
	                                                     .isNoLocal());
	            } else {
	                mConsumer = session.createConsumer(destnObj, selector);
	            }
    		}
    		return mConsumer;
        } catch (JMSException e) {
            // A queue held exclusively elsewhere maps to S_DESTINATION_IN_USE, which
            // ServiceRegistry.updateResources treats separately. Every other JMS failure is
            // reported with the linked provider exception as its cause when there is one.
            if (ExceptionUtils.isMQQueueInUse(e)) {
                logger.log(Level.WARN, "Destination is already in use - Input exclusive option may be enabled");
                throw new MessagingException(MessagingException.S_DESTINATION_IN_USE, MessagingException.Severity.WARNING,
                    "Destination is already in use");
            } 
            throw new MessagingException(MessagingException.S_CONSUMER_CREATION_FAILED, 
					MessagingException.Severity.CRITICAL, "Invalid destination or message selector "+ selector, 
					(e.getLinkedException() != null) ? e.getLinkedException() : e);
        } finally {
             consumerLock.unlock();
        }
	}
    
    
    
    /**
     * Takes effect only when startListener creates the next consumer; a running consumer keeps its
     * old listener.
     */
    public void setMessageListener(MessageListener msgListener)
    {
    	listener = msgListener;
    }
    
    public MessageListener getMessageListener() {
        return listener;
    }
    
    public synchronized void startListener() throws MessagingException
    {
        try {
            // Poll mode never creates a listening consumer, so any existing consumer is left as it
            // is.
            if (mode == Service.Mode.POLL) {
                return;
            }
            String msgSelector = svcSchema.getServiceAttributes()
                                             .getServiceOptions()
                                             .getDestReceiveAttrs()
                                             .getSelector();
            String messageSelector = null;
            // The first matching case sets the selector. batchReply, in any case, gives consumers
            // a LIKE on the unique id's prefix; other non-empty text is used verbatim. Otherwise a
            // consumer of a non-one-way service matches its exact unique id, and in every other
            // case, batchReply with a non-consumer role included, the selector is null.
            if ("batchReply".equalsIgnoreCase(msgSelector)) {
                //In case of batchReply messageSelector, replies for Consumer
                if (role == MOMConstants.Role.CONSUMER) {
                	// The prefix drops the sequence part and one separator character from the end
                	// of the unique id. For id abc-0042 and a sequence string of length 4, 8-4-1 =
                	// 3 gives prefix abc and the selector JMSCorrelationID LIKE 'abc%'. An id
                	// shorter than the sequence length plus one makes substring throw.
                	int seqLength = UniqueIDGenerator.getNextSequence().length();
                	String prefix = uniqueId.substring(0, uniqueId.length()-seqLength-1);
	                messageSelector = new StringBuilder("JMSCorrelationID")
	                	.append(" LIKE ").append('\'').append(prefix).append("%'").toString();
                }
            } else if (msgSelector != null && msgSelector.length() > 0) 
            {
        		//use custom message selector if given
        		messageSelector = msgSelector;
            } else if (role == MOMConstants.Role.CONSUMER 
            		&& !svcSchema.getServiceAttributes().isOneway()) 
            {
                //Apply message selector in case of Consumer to receive
                //replies related to its own requests.
                messageSelector = new StringBuilder("JMSCorrelationID='")
                                      .append(uniqueId)
                                      .append('\'')
                                      .toString();
                
            }
            if (messageSelector != null) {
                logger.info("Message selector :" + messageSelector);
            }
            // Closing the old consumer first keeps at most one consumer per instance; a failure
            // here stops the start.
            stopListener();
            // Uses the binding context from the last createResources call. Attaching the listener
            // right after creation starts asynchronous delivery from that point.
            consumer = createConsumer(bContext, messageSelector);
            consumer.setMessageListener(listener); 
            logger.log(Level.DEBUG,"Destination is " 
            		+ svcSchema.getServiceAttributes().getServiceOptions()
                       .getDestReceiveAttrs());
        
        } catch (JMSException ex) {
        	logger.log(Level.WARN, "Exception in Starting message listener");
        	throw new MessagingException(MessagingException.S_LISTENER_START_FAILED, MessagingException.Severity.CRITICAL, 
        			"Error starting MessageListener", ex);
        }
        
        
    }
    
    
    
    public synchronized void stopListener() throws MessagingException
    {
        try {
            // The reference is cleared in the finally even when close throws, so a later start
            // never reuses a half-closed consumer.
            if (consumer != null) {
                consumer.close(); 
                logger.log(Level.DEBUG, "Registered null message listener");
            }
        } catch (JMSException ex) {
            throw new MessagingException(MessagingException.S_LISTENER_STOP_FAILED, MessagingException.Severity.MINOR, 
                    "Exception while Stopping message listener ", ex);
        } finally {
             consumer = null;
        }
    }
    
    public boolean close() throws MessagingException
    {
        try {
            // The session is closed in the finally even when stopping the listener throws; a
            // session close failure then becomes the thrown error. Both references end up null,
            // and true is returned only when nothing threw.
            stopListener();
        } finally {
            try {
                if (session != null) {
                    session.close();
                    logger.log(Level.DEBUG, "Service " + svcSchema.getServiceName() + " Closed session ");
                }
            } catch (JMSException je) {
                throw new MessagingException(MessagingException.S_CONSUMER_CLOSE_FAILED, 
                        MessagingException.Severity.CRITICAL, 
                        "Unable to cleanup resources ", 
                        je);
            } finally {
                session = null;
            }
        }
        return true;
    }
    
    public String getMessageSelector() {
    	String selector = null;
    	// Null when no consumer exists or the provider call fails; the failure is printed, not
    	// thrown.
    	try {
			if (consumer != null) {
				selector = consumer.getMessageSelector();
			}
		} catch (JMSException e) {
			e.printStackTrace();
		}
    	
    	return selector;
    }

    public ServiceSchema getServiceSchema() {
        return svcSchema;
    }
    
    public MOMConstants.Role getRole() {
        return role;
    }
    
    @Override
    public int hashCode() {
    	// Multiplies the hash codes of destination, mode and unique id, treating any null as 1, so
    	// hashes 3, 5 and 7 give 105. Overflow wraps as int arithmetic does.
    	int hash = 1;
    	hash *= null == destination ? 1 : destination.hashCode();
    	hash *= null == mode ? 1 : mode.hashCode();
    	hash *= null == uniqueId ? 1 : uniqueId.hashCode();
    	return hash;
    }
}

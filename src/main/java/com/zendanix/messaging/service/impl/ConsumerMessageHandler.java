/*
 * Turns each inbound JMS message into a response envelope with the service's receive transformer,
 * records receive metrics and optional statistics, then routes it. When the service has an
 * expiration handler, the response is matched to a pending request by its reference message ID.
 * Synchronous requests get it through the request's exchanger within the remaining timeout,
 * asynchronous ones through the listener with both contexts, and unmatched ones go to the
 * late-response listener or are logged. Without an expiration handler the listener gets the
 * response alone. The finally block emits the receive event and then closes the metrics
 * transaction opened after transformation.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.logging.MOMEventLogger;
import com.zendanix.messaging.logging.MOMLoggingConstants;
import com.zendanix.messaging.logging.MOMMetricsCollector;
import com.zendanix.messaging.service.IMessageListener;
import com.zendanix.messaging.service.Service;
import com.zendanix.messaging.util.MessagingException;
import com.zendanix.messaging.util.StatCollector;

import java.util.concurrent.TimeUnit;

import javax.jms.Message;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Listens for messages arriving on the response queue or any other consuming destination
 */
class ConsumerMessageHandler extends MessageHandler {
    private static final Logger logger = Logger.getLogger(ConsumerMessageHandler.class.getName());
    /**
     * Adds no state of its own; every argument is handed to MessageHandler, which supplies the
     * service, listener, counter and statistics flag used by dispatch.
     */
    ConsumerMessageHandler(Service service,
                                  ConsumerFacade consumer, ProducerFacade producerFacade,
                                  IMessageListener messageListener, 
                                  String endPoint,
                                  SendReceiveCounter sendReceiveCounter,
                                  boolean statisticsEnabled) {
        super(service, consumer, producerFacade, messageListener, endPoint, sendReceiveCounter, statisticsEnabled);
       
    }
  
    /**
     * Dispatches a message to the consuming thread waiting for a response or to the asynchronous consumer 
     */
    @Override
    protected void dispatch(Message msg, long arrivalTime) {
        // Read once so every debug check in the routing below sees the same level for this
        // message.
        final boolean  trace = logger.isEnabledFor(Level.DEBUG);
        final ServiceContext ctx = service.getContext();
        // A fresh envelope per message; respCtx is the context the transformer fills and that all
        // later steps read.
        final MessageEnvelope respEnv = new MessageEnvelope(new MessageContextImpl());
        final MessageContextImpl respCtx = respEnv.getMessageContext();
        // Timings start at zero so the finally block can still log and report them when a failure
        // comes before they are measured.
        long jmsRxTime = 0;
        long apiRxTime = 0;
        long preHandleTimeStamp = 0;
        // Stays null if the transformer throws, and is then passed as null to
        // postReceiveTransaction.
        Object record = null;
        try {
            long translationTime = System.currentTimeMillis();
            ctx.getReceiveTransformer().onMessageIn(msg, respEnv, ctx);
            MOMMetricsCollector.updateKeyItem(ctx.getEndPoint(), ctx.getServiceName(), ctx.getRole(), "receive", 
                    "TransformationTime",
                    (System.currentTimeMillis() - translationTime));
            // incrementing the pending timers count and count for metrics
            record = MOMMetricsCollector.preReceiveTransaction(ctx.getEndPoint(), ctx.getServiceName(), ctx.getRole(), "receive", 0);
          
            //default to message id for p2p 
            if(respCtx.getRefToMessageID() == null) {
                // Gives the correlation lookup below a key even when the sender set no reference.
                respCtx.setRefToMessageID(respCtx.getMessageID());
            }
            
            // Batch replies are correlated by client ID, overriding any reference ID set above.
            if(ctx.isBatchReply()) {
                respCtx.setRefToMessageID(respCtx.getClientID());
            }
            // The returned count is used only for the debug line below.
            final long counter = sendReceiveCounter.received(ctx.getEndPoint(), ctx.getServiceName(), ctx.getRole());
            String userProperty;
            if (logger.isDebugEnabled()) {
            	logger.debug("receiveCoutner: " + counter);
            }
	        
            final StatCollector collector = ctx.getStatCollector();
            if(collector != null) {
            	// The sender's reply timestamp in milliseconds; for example arrival 1000500 minus
            	// a stamp of 1000200 gives a queue latency of 300 ms.
            	userProperty = respCtx.getUserProperty("MOM_REPLY_TIMESTAMP");
            	if(userProperty != null){
            		try {
            			jmsRxTime = (arrivalTime - Long.parseLong(userProperty));
            			collector.addReceiveJMSLatency(jmsRxTime);
            		} catch(NumberFormatException e){
            			// A malformed stamp skips only the JMS latency; the count, size and API
            			// latency below are still recorded.
            			logger.log(Level.DEBUG, "Invalid format for reply timestamp -" + userProperty);
            		}
            	}
                collector.incrementReceiveCount();
                collector.addReceiveMsgSize(respCtx.getMessageLength());
                preHandleTimeStamp = System.currentTimeMillis();
                // Time spent between arrival and hand-off, measured before any listener runs, so
                // it excludes handling time.
                apiRxTime = (preHandleTimeStamp - arrivalTime);
                collector.addReceiveAPILatency(apiRxTime);
            }
            //correlate the message back to the thread that is waiting for it based on the correlation key.
            //if there is no thread available, then the message is handed over to the error/delayed response 
            //handler.
            if(ctx.getExpirationHandler() != null) {
                // Multi-reply services look the request up with get, others with expire; a null
                // result means there is no pending request under this reference ID.
                MessageEnvelope reqEnv = ctx.isMultiReply() ? ctx.getExpirationHandler().get(respCtx.getRefToMessageID())
                                                            : ctx.getExpirationHandler().expire(respCtx.getRefToMessageID());
                if(reqEnv == null && ctx.getLateResponseListener() != null) {
                    if(trace) {
                        logger.log(Level.DEBUG, "Invoking consumer handle for delayed reply");
                    }
                    ctx.getLateResponseListener().delayedReply(respCtx);
                } else if(reqEnv == null) {
                    logger.log(Level.INFO, "Late response - " + respCtx);
                } else {
                    final MessageContextImpl reqCtx = reqEnv.getMessageContext();
                    
                    if(ctx.isModeSynchronous()) {
                        try {
                            // Remaining wait from the request's absolute deadline; for example a
                            // deadline of 5000 and a current time of 4200 leave 800 ms.
                            long timeout = reqEnv.getTimeout() - System.currentTimeMillis();
                            
                            if(timeout <= 0) {
                                // Caught just below, so an expired request sends the response down
                                // the late-response path.
                                throw new MessagingException(MessagingException.S_RECEIVE_TIMED_OUT, MessagingException.Severity.WARNING, "Message has timed-out");
                            }
                            // Hands the response to the thread waiting on this request, waiting no
                            // longer than the remaining time.
                            MessageEnvelope ret = reqEnv.getExchanger().exchange(respEnv, timeout,
                                                                                                     TimeUnit.MILLISECONDS);
                            if(ret == null) {
                                logger.log(Level.INFO, "Message could not be delivered. No listeners for - " 
                                                        + reqCtx.getMessageID());
                            }
                        } catch (Exception e) {
                            // Any failure during hand-off, including the timeout thrown above,
                            // treats the response as late.
                            if(ctx.getLateResponseListener() != null) {
                                ctx.getLateResponseListener().delayedReply(respCtx);
                            } else {
                                logger.log(Level.INFO, "No threads waiting to receive - " + respEnv.getKey());
                            }
                        }
                            
                    } else {
                        if(trace) {
                            logger.log(Level.DEBUG, "Invoking consumer handle");
                        }
                        // Asynchronous mode gives the listener both the original request context
                        // and the response.
                        listener.handle(reqCtx, respCtx);
                    }
                }
            } else {
                if(trace) {
                    logger.log(Level.DEBUG, "Invoking consumer handle with no correlation");
                }
                // Without correlation the listener gets a null request context.
                listener.handle(null, respCtx);
            }
                
        } catch (MessagingException ex) {
            logger.log(Level.WARN, "Exception Dispatching - ", ex);
            // Transformation and routing failures of this type reach the error listener as a
            // critical receive failure wrapping the cause; other exceptions are only logged below.
            ctx.getErrorListener().onError(respCtx, new MessagingException(MessagingException.S_RECEIVE_FAILED, 
                                                                            MessagingException.Severity.CRITICAL, 
                                                                            "Unable to process request message", ex));
            
        } catch (Exception ex) {
            logger.log(Level.WARN, "Exception Dispatching - ", ex);
        }
        finally {
            try {
            	if (logger.isEnabledFor(Level.DEBUG) && statisticsEnabled) {
	                logger.log(Level.DEBUG,  "QTime:" + jmsRxTime + " RxTime: " + apiRxTime + " HandleTime:" +
	                		             + (System.currentTimeMillis() - preHandleTimeStamp));
            	}
            	
            	// Reports the two latencies as strings, which stay 0 when no stat collector or
            	// reply timestamp was present.
            	MOMEventLogger.notifyEvent(ctx.getEndPoint(),ctx.getServiceName(),ctx.getRole(),"receive","-",String.valueOf(jmsRxTime),String.valueOf(apiRxTime),MOMLoggingConstants.DEBUG);
            	// always completes the receive transaction so the pending count is updated even after a failure
                MOMMetricsCollector.postReceiveTransaction(ctx.getEndPoint(), ctx.getServiceName(), ctx.getRole(), "receive",
                       respCtx.getMessageLength() , record);
            } catch (Throwable e) {
                 // Catches any Throwable from the reporting above so it never escapes dispatch.
                 logger.log(Level.INFO, "Message could not be sent to ICE", e);
            }
            
        }
       
    }
}

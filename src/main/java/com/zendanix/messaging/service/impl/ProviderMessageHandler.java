package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.logging.MOMEventLogger;
import com.zendanix.messaging.logging.MOMLoggingConstants;
import com.zendanix.messaging.logging.MOMMetricsCollector;
import com.zendanix.messaging.service.IMessageListener;
import com.zendanix.messaging.service.Service;
import com.zendanix.messaging.service.ServiceException;
import com.zendanix.messaging.util.MessagingException;
import com.zendanix.messaging.util.StatCollector;
import com.zendanix.messaging.util.UniqueIDGenerator;

import javax.jms.Message;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * MessageHandler class a holder package level class maintaing the producer
 * consumer objects
 *
 */
class ProviderMessageHandler extends MessageHandler {
    
    private static final Logger logger =
        Logger.getLogger(ProviderMessageHandler.class.getName());
    
    /** 
     * Constructor which initializes the variables
     * @param service
     * @param consumer
     * @param producer
     * @param listener
     * @param transportId
     * @param sendReceiveCounter
     * @param statisticsEnabled
     */
    ProviderMessageHandler(Service service,  ConsumerFacade consumer,
                         ProducerFacade producer,
            IMessageListener listener,
            String transportId,
            SendReceiveCounter sendReceiveCounter, boolean statisticsEnabled) {
        super(service,consumer,producer, listener,transportId,sendReceiveCounter,statisticsEnabled);
    }
    
    
    /**
     * Constructs message envelope and returns for sending
     * @param ctx
     * @param reqEnv
     * @param respEnv
     * @return
     */
    static MessageEnvelope updateReplyEnvelope(ServiceContext ctx, MessageEnvelope reqEnv,
                                               MessageEnvelope respEnv){
        // deal with reply
        MessageContextImpl respCtx = respEnv.getMessageContext();
        MessageContextImpl reqCtx = reqEnv.getMessageContext();
        // the one setting MOM_MSG_ID is MOM Java Client
        if ( reqCtx.getUserProperty("MOM_MSG_ID") != null) {
            // The correlation is for the reply message to go with the 
            // same original message id

            respCtx.setRefToMessageID(
                reqCtx.getUserProperty("MOM_MSG_ID")
            );
            // Because receiving message correlation id doesnot contain
            // the destination ID, set it to message ID from the sending
            // client as the correlation id.
            respCtx.setClientID(reqCtx.getClientID());
        } else if((ctx.getReceiveTransformationType() & 
                   MOMConstants.TransformationType.RPPC.value()
                   ) == MOMConstants.TransformationType.RPPC.value()
        ) {
            // If between two domain RPPC conversion and not using 
            // MOM Protocol, make sure that we correlate the request
            // message id and send it back with reply
            respCtx.setRefToMessageID(reqCtx.getRefToMessageID());
            respCtx.setClientID(reqCtx.getClientID());
            // Maintain the RPPC specific headers
            respEnv.setRppcHeaders(reqEnv.getRppcHeaders());
        } else if ( reqCtx.getUserProperty("CLIENT_ID") != null) {
            // The correlation is for the reply message to go with the 
            // same original message id along with client id
            respCtx.setUserProperty("CLIENT_ID", 
                reqCtx.getUserProperty("CLIENT_ID")
                );
            // In this branch the request's message ID goes into the reply's client ID and
            // RefToMessageID is left unset.
            respCtx.setClientID(reqCtx.getMessageID());
        }else{
            // First use the client ID if set by the requestor, otherwise 
            // use whatever message ID 
            // was sent by Transport in the request
            respCtx.setRefToMessageID(reqCtx.getMessageID());
            respCtx.setClientID(reqCtx.getClientID());
        }
    
        respCtx.setReplyTo(reqCtx.getReplyTo());
        respCtx.setTransportId(reqCtx.getTransportId());
        
        return(respEnv);
    }
    
    @Override
    protected void dispatch(Message msg, long arrivalTime) {
        boolean trace = logger.isEnabledFor(Level.DEBUG);
        ServiceContext ctx = service.getContext();
        long jmsRxTime = 0, apiRxTime=0,preHandleTimeStamp=0;
        Object metricsRecord=null;
        MessageEnvelope reqEnv = new MessageEnvelope(new MessageContextImpl());
        MessageContextImpl reqCtx = reqEnv.getMessageContext();
        // Set before the receive transformer runs so the request context carries the transport
        // from the start.
        reqCtx.setTransportId(super.getTransportId());
        try {
            long transformationStartTime =System.currentTimeMillis();
            ctx.getReceiveTransformer().onMessageIn(msg,reqEnv,ctx);
            MOMMetricsCollector.updateKeyItem(ctx.getEndPoint(), ctx.getServiceName(), ctx.getRole(), 
                    "receive", 
                    "TransformationTime", 
                    System.currentTimeMillis()-transformationStartTime);
            // Passed to postReceiveTransaction in the finally; stays null if a failure occurs
            // before this line.
            metricsRecord = MOMMetricsCollector.preReceiveTransaction(ctx.getEndPoint(), ctx.getServiceName(), 
                    				ctx.getRole(), "receive", reqCtx.getMessageLength());
            MessageEnvelope respEnv = 
                new MessageEnvelope(new MessageContextImpl());
            respEnv = updateReplyEnvelope(ctx,reqEnv,respEnv);
            MessageContextImpl respCtx =
                respEnv.getMessageContext();
            // Expiration tracking only for async mode with a handler and SEND direction. The same
            // key goes on both request and reply contexts.
            if(ctx.isModeASynchronous() 
                    && ctx.getExpirationHandler() != null 
                    && (ctx.getDirection() & MOMConstants.SEND) == MOMConstants.SEND
            ) {
                reqEnv.setExpiration(ctx.getTimeout() + 
                    System.currentTimeMillis());
                String key = UniqueIDGenerator.getNextSequence();
                reqEnv.setKey(key);
                reqCtx.setContextID(key);
                ctx.getExpirationHandler().add(key, reqEnv);
                respCtx.setContextID(reqCtx.getContextID());
            }
            long counter = sendReceiveCounter.received(
                ctx.getEndPoint(),ctx.getServiceName(),ctx.getRole()
            );
            if(logger.isDebugEnabled()){
                logger.debug("receiveCounter: "+counter);
            }
            StatCollector collector = ctx.getStatCollector();
            if(collector != null){
                //Note: this could be negative value if clock skew found between 
                // Sender receiver
                String requestTimeStamp = reqCtx.getUserProperty("MOM_REQUEST_TIMESTAMP");
                if(requestTimeStamp != null){
                    try{
                        // The sender stamps this only when statistics are on and it has the
                        // consumer role. Example: arrival 5000, stamp "4970" gives 30 ms. A
                        // malformed stamp skips only this figure.
                        jmsRxTime = (arrivalTime)-Long.parseLong(requestTimeStamp);
                        collector.addReceiveJMSLatency(jmsRxTime);
                    } catch(NumberFormatException e){
                        logger.log(Level.DEBUG, "Invalid format for request timestamp - "+requestTimeStamp);
                    }
                }
                collector.incrementReceiveCount();
                collector.addReceiveMsgSize(reqCtx.getMessageLength());
                // Set only when a collector exists; otherwise it stays 0, and the HandleTime in
                // the finally's log is the full clock value.
                preHandleTimeStamp = System.currentTimeMillis();
                apiRxTime = (preHandleTimeStamp - arrivalTime);
                collector.addReceiveAPILatency(apiRxTime);
            }
            try{
                if(trace){logger.log(Level.DEBUG, "Before invoking provider handle "+System.currentTimeMillis()); }
                listener.handle(reqCtx,respCtx);
                if(trace){ logger.log(Level.DEBUG, "After invoking provider handle "+System.currentTimeMillis());}
            } catch(Exception e){
                // In synchronous mode the handler's exception travels back in the reply; in async
                // mode there is no reply, so it is only logged.
                if(ctx.isModeSynchronous()){
                    respCtx.setServiceException(new ServiceException(e.getMessage(),e,""));
                } else {
                    // If it is an async operation, only log the exception
                    logger.log(Level.WARN, "User exception thrown from handle ",e);
                }
            }
            // A reply goes out only for synchronous mode with SEND direction; a send failure is
            // logged and not passed to the error listener.
            if(ctx.isModeSynchronous() 
                    && (ctx.getDirection() & MOMConstants.SEND) == MOMConstants.SEND
            ) {
                try {
                    producer.processSend(respEnv, 0, 0, false,
                        System.currentTimeMillis());
                } catch (MessagingException e) {
                    logger.log(Level.INFO,"Exception while sending reply",e);
                }
            }
        } catch(Throwable ex){
            logger.log(Level.WARN, "Exception dispatching!",ex);
            ctx.getErrorListener().onError(reqCtx,
                    new MessagingException(MessagingException.S_RECEIVE_FAILED, 
                                MessagingException.Severity.CRITICAL, 
                                "Unable to process request message",
                                ex));
        } finally {
        	//Send the message to ICE
        	try{
        		// Has its own catch so a reporting failure cannot escape dispatch.
        		if(trace && statisticsEnabled){
        			logger.log(Level.DEBUG, "QTime:"+jmsRxTime+" RxTime: "+
        				apiRxTime+" HandleTime:"+(System.currentTimeMillis()-preHandleTimeStamp));
        		}
        		MOMEventLogger.notifyEvent(ctx.getEndPoint(), ctx.getServiceName(),
        								ctx.getRole(), "receive", "-",
        								String.valueOf(jmsRxTime),String.valueOf(apiRxTime),MOMLoggingConstants.DEBUG);
            	MOMMetricsCollector.postReceiveTransaction(ctx.getEndPoint(),ctx.getServiceName(), 
            								ctx.getRole(),"receive", 
                                                0, metricsRecord);
            }catch(Throwable e){
            	logger.log(Level.INFO, "Message could not be sent to ICE",e);
        	}
        }
            
    }
    
}

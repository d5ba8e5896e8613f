/*
 * Transformer that refuses ATH transformation. Receiving only logs a warning and leaves the
 * envelope unchanged, while sending throws a CRITICAL MessagingException with S_INVALID_OPERATION.
 */
package com.zendanix.messaging.transform;

import com.zendanix.messaging.service.impl.MessageEnvelope;
import com.zendanix.messaging.service.impl.ServiceContext;
import com.zendanix.messaging.util.MessagingException;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ATHMessageTransformer extends DefaultMessageTransformer {
	
	private static final Logger logger = Logger.getLogger(ATHMessageTransformer.class.getName());
			
	public void onMessageIn(Message message, MessageEnvelope msgEnv, ServiceContext ctx) throws JMSException, MessagingException{
		logger.log(Level.WARN, "ATH transformation is not supported");
	}
	/**
	 * Neither method calls super. In a chain, this throw stops the send loop before the envelope
	 * is marked complete.
	 */
	public void onMessageOut(MessageEnvelope msgEnv, Message message, ServiceContext ctx) throws JMSException, MessagingException, TransformerException{
		throw new MessagingException(MessagingException.S_INVALID_OPERATION, MessagingException.Severity.CRITICAL, "ATH transformation is not supported");
	}
}

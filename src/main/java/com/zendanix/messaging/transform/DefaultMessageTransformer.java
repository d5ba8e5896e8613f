/*
 * Base transformer and head of a transformer chain, moving data between a MessageEnvelope's
 * context and a JMS message. On send it either serializes a service exception or runs each chained
 * transformer over the context. It then writes text or bytes into the message and copies context
 * fields into JMS headers and properties. On receive it reads the body into the context, copies
 * headers and properties back, then runs the chained transformers last to first. Subclasses that
 * override these methods replace all of this unless they call super.
 */
package com.zendanix.messaging.transform;

import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.service.MessageContext;
import com.zendanix.messaging.service.ServiceException;
import com.zendanix.messaging.service.impl.MessageContextImpl;
import com.zendanix.messaging.service.impl.MessageEnvelope;
import com.zendanix.messaging.service.impl.ServiceContext;
import com.zendanix.messaging.util.MessagingException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DefaultMessageTransformer implements MessageTransformer<Message> {

    private static final Logger logger = Logger.getLogger(DefaultMessageTransformer.class.getName());
    protected MessageTransformer<Message> nextTransformer;
    /**
     * Shared by every thread using this instance. It starts true and turns false for good after
     * the first UnsupportedOperationException, so later messages skip that call.
     */
    private volatile boolean isJMSCorrelationIdAsBytesSupported = true;

    @Override
    public MessageTransformer<Message> getNextTransformer() {
	return nextTransformer;
    }

    @Override
    public MessageTransformer<Message> setNextTransformer(MessageTransformer<Message> mt) {
	nextTransformer = mt;
	return this;
    }

    @Override
    public void onMessageOut(MessageEnvelope msgEnv, Message message, ServiceContext ctx) throws JMSException, MessagingException, TransformerException {
	MessageContextImpl msgCtx = msgEnv.getMessageContext();
	// The envelope's completion flag makes the chain run once per envelope. A second call, such as
	// sending the same envelope again, goes straight to writing the already transformed payload.
	if (!msgEnv.isSendTransformComplete()) {
	    if (msgCtx.getServiceException() != null) {
		// When a service exception is present, its XML replaces the payload and the chained
		// transformers are skipped.
		msgCtx.setBytes(ServiceException.toXML(msgCtx.getServiceException()).getBytes());
	    } else {
		MessageTransformer<Message> tmpNextTransformer = getNextTransformer();
		while (tmpNextTransformer != null) {
		    // Chained transformers get a null message, so on send they may work only on the
		    // envelope's context.
		    tmpNextTransformer.onMessageOut(msgEnv, null, ctx);
		    tmpNextTransformer = tmpNextTransformer.getNextTransformer();
		}
	    }
	    // If a chained transformer throws, this line is not reached, and the next call runs the
	    // chain again.
	    msgEnv.setSendTransformComplete(true);
	}
	// The send transformation type is a bit mask whose TEXT bit selects a TextMessage body; a null
	// context takes the bytes branch. The message must be of the matching JMS type, or the cast
	// throws ClassCastException.
	if (ctx != null && (ctx.getSendTransformationType() & MOMConstants.TransformationType.TEXT.value()) == MOMConstants.TransformationType.TEXT.value()) {
	    if (logger.isDebugEnabled()) {
		logger.debug("Text transformation - setting text");
	    }
	    ((TextMessage) message).setText(msgCtx.getText());
	} else {
	    // A null byte payload leaves the body empty instead of failing.
	    if (msgCtx.getBytes() != null) {
		((BytesMessage) message).writeBytes(msgCtx.getBytes());
	    }
	}
	onMessageOutUpdateHeaders(msgEnv, message);
    }

    @Override
    public void onMessageIn(Message message, MessageEnvelope msgEnv, ServiceContext ctx) throws JMSException, MessagingException {
	byte[] response = null;
	MessageContextImpl msgCtx = msgEnv.getMessageContext();
	try {
	    BytesMessage bytesMessage = (BytesMessage) message;
	    // The body length is narrowed to int, and the whole body is read in one call into a buffer
	    // of exactly that size.
	    response = new byte[(int) bytesMessage.getBodyLength()];
	    bytesMessage.readBytes(response);
	    msgCtx.setBytes(response);
	} catch (ClassCastException ccEx) {
	    if (message instanceof TextMessage) {
		if (logger.isEnabledFor(Level.DEBUG)) {
		    logger.log(Level.DEBUG, "Expected BytesMessage but TextMessage was received");
		}
		TextMessage textMessage = (TextMessage) message;
		String textResponse = textMessage.getText();
		if (textResponse != null) {
		    // The text is encoded with the platform default charset; a null text stores a null
		    // payload.
		    response = textResponse.getBytes();
		}
		msgCtx.setBytes(response);
	    } else {
		// Any other message type is only logged, and the context's bytes stay as they were.
		if (logger.isEnabledFor(Level.INFO)) {
		    logger.log(Level.INFO, "Invalid Message was received - type = " + message.getClass());
		}
	    }
	}

	// Keep the message so the client can acknowledge it
	if (ctx.getReceiveSessionType() == MOMConstants.SessionAckType.CLIENT_ACKNOWLEDGE) {
	    msgCtx.setMessage(message);
	}
	// Headers are copied before the chained transformers run, so the errorCode check inside sees
	// the payload as received, before any chained onMessageIn changes it.
	onMessageInUpdateHeaders(msgEnv, message, ctx);

	// The receive chain undoes the send chain, so it runs in reverse order (RPPC unframes before COMPRESS inflates)
	Deque<MessageTransformer<Message>> receiveOrder = new ArrayDeque<MessageTransformer<Message>>();
	MessageTransformer<Message> tmpNextTransformer = getNextTransformer();
	while (tmpNextTransformer != null) {
	    receiveOrder.push(tmpNextTransformer);
	    tmpNextTransformer = tmpNextTransformer.getNextTransformer();
	}
	// ArrayDeque.push adds at the head and iteration starts there. For a chain A, B, C the pushes
	// leave C first, so the calls run C, then B, then A.
	for (MessageTransformer<Message> transformer : receiveOrder) {
	    transformer.onMessageIn(message, msgEnv, ctx);
	}
    }

    protected void onMessageOutUpdateHeaders(MessageEnvelope msgEnv, Message message) throws JMSException, MessagingException {
	boolean trace = logger.isEnabledFor(Level.DEBUG);
	MessageContextImpl msgCtx = msgEnv.getMessageContext();
	if (msgCtx.getReplyTo() != null) {
	    message.setJMSReplyTo(msgCtx.getReplyTo());
	}
	if (!msgCtx.getUserProperties().isEmpty()) {
	    Map<String, String> p = msgCtx.getUserProperties();
	    Iterator<String> it = p.keySet().iterator();
	    String key, value;
	    while (it.hasNext()) {
		key = it.next();
		value = p.get(key);
		// Entries with null values are not written as properties.
		if (value != null) {
		    message.setStringProperty(key, value);
		}
	    }
	}
	if (trace) {
	    logger.log(Level.DEBUG, "Ref to MessageID = " + msgCtx.getRefToMessageID());
	}
	if (msgCtx.getRefToMessageID() != null) {
	    // onMessageInUpdateHeaders reads this property back as the reference id on the receiving
	    // side.
	    message.setStringProperty("MOM_MSG_ID", msgCtx.getRefToMessageID());
	}
	if (msgCtx.getClientID() != null) {
	    // The client id travels as the JMS correlation id and is restored as the client id on
	    // receive.
	    message.setJMSCorrelationID(msgCtx.getClientID());
	}
	if (msgCtx.getIceATH() != null) {
	    message.setStringProperty("IceATH", msgCtx.getIceATH());
	}
	//Convey the service exception code to client
	if (msgCtx.getServiceException() != null) {
	    // On receive, this property is what decides whether the XML payload is unmarshalled into a
	    // service exception.
	    message.setStringProperty("errorCode", msgCtx.getServiceException().getErrorCode());
	}
    }

    protected MessageContext onMessageInUpdateHeaders(MessageEnvelope msgEnv, Message message, ServiceContext ctx) throws JMSException, MessagingException {
	MessageContextImpl msgCtx = msgEnv.getMessageContext();
	msgCtx.setMessageID(message.getJMSMessageID());
	// get user properties
	Enumeration<String> en = message.getPropertyNames();
	while (en.hasMoreElements()) {
	    String key = en.nextElement();
	    // Names starting with JMS, including JMSX ones, are skipped; every other property is read
	    // as a string into the user properties.
	    if (!key.startsWith("JMS")) {
		msgCtx.setUserProperty(key, message.getStringProperty(key));
	    }
	}
	// A reference id already set in the context wins over the property.
	if (msgCtx.getRefToMessageID() == null && message.propertyExists("MOM_MSG_ID")) {
	    msgCtx.setRefToMessageID(message.getStringProperty("MOM_MSG_ID"));
	}
	msgCtx.setReplyTo(message.getJMSReplyTo());

	msgCtx.setClientID(message.getJMSCorrelationID());
	// Not every JMS implementation supports the correlation id as bytes
	if (isJMSCorrelationIdAsBytesSupported) {
	    try {
		msgCtx.setClientIDBytes(message.getJMSCorrelationIDAsBytes());
	    } catch (UnsupportedOperationException e) {
		logger.warn("getJMSCorrelationIDAsBytes is not supported with this JMS implementation");
		// After this, later messages on this instance neither make the call nor log the warning.
		isJMSCorrelationIdAsBytesSupported = false;
	    }
	}
	msgCtx.setTimeStamp(message.getJMSTimestamp());
	msgCtx.setExpirationTimeStamp(message.getJMSExpiration());

	if (message.propertyExists("IceATH")) {
	    msgCtx.setIceATH(message.getStringProperty("IceATH"));
	}

	// Check if ServiceException has been sent to client. Only deserialize
	// if client needs to be notified about exception.
	String err = message.getStringProperty("errorCode");
	// Unmarshalling needs a non-empty errorCode and the context's switch turned on. A null result
	// from fromXML leaves any existing exception in place.
	if (err != null && !err.isEmpty() && ctx.isEnableExceptionUnMarshalling()) {
	    ServiceException se = ServiceException.fromXML(msgCtx.getBytes());
	    if (se != null) {
		msgCtx.setServiceException(se);
	    }
	}

	return msgCtx;
    }

    /**
     * Lets code in this package see whether the byte form of the correlation id has been turned
     * off.
     */
    boolean isJMSCorrelationIdAsBytesSupported() {
	return isJMSCorrelationIdAsBytesSupported;
    }
}

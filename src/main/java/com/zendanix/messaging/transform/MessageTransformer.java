/*
 * Contract for a singly linked chain of transformers, where each link exposes its successor and
 * converts between an envelope and a transport message of type T in both directions.
 */
package com.zendanix.messaging.transform;

import com.zendanix.messaging.service.impl.MessageEnvelope;
import com.zendanix.messaging.service.impl.ServiceContext;
import com.zendanix.messaging.util.MessagingException;

import javax.jms.JMSException;

public interface MessageTransformer<T> {
    MessageTransformer<T> getNextTransformer();

    MessageTransformer<T> setNextTransformer(MessageTransformer<T> mt);

    /**
     * Callers may pass a null message, as the default chain does for its chained links.
     */
    void onMessageOut(MessageEnvelope msgEnv, T message, ServiceContext ctx) throws JMSException, MessagingException, TransformerException;

    void onMessageIn(T message, MessageEnvelope msgEnv, ServiceContext ctx) throws JMSException, MessagingException;
}

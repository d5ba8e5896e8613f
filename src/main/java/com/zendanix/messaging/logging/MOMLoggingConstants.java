package com.zendanix.messaging.logging;

/** Collection of static constants used for logging to ESSM */
public interface MOMLoggingConstants {

    /** Discrete events/metrics: create connection */
    public static final String CREATE = "create";
    /** Discrete events/metrics: start consumer */
    public static final String START = "start";
    /** Discrete events/metrics: stop consumer */
    public static final String STOP = "stop";
    /** Discrete events/metrics: destroy connection */
    public static final String DESTROY = "destroy";
    /** Discrete events/metrics: successful send */
    public static final String SEND = "send";
    /** Discrete events/metrics: successful receive */
    public static final String RECEIVE = "receive";
    /** Discrete events/metrics: successful send-receive */
    public static final String SEND_RECEIVE = "sendRcv";
    /** Discrete events/metrics: send failed because the queue is full */
    public static final String SEND_QUEUE_FULL = "qfull";
    /** Discrete events/metrics: send failed because put on queue is disabled */
    public static final String SEND_PUT_DISABLE = "putInhibit";
    /** Discrete events/metrics: send failed for other reasons */
    public static final String SEND_FAILED = "sFail";
    /** Discrete events/metrics: received message */
    public static final String RT_CONTEXT_RECEIVE = "rtCtxRcv";
    /** Discrete events/metrics: sent message */
    public static final String RT_CONTEXT_SEND = "rtCtxSnd";
    /** Maximum length of a count key string */
    public static final int MAX_COUNT_KEY_LENGTH = 64;

    /**
     * Used as a key string. Count keys are limited to MAX_COUNT_KEY_LENGTH characters.
     */
    public static final String ON_ERROR = "onError";

    /** Discarded count key */
    public static final String DISCARDED = "messageDiscarded";
    /** Discrete events/metrics: service name of class */
    public static final String MOM_CONNECTION = "MOMConnection";
    /** Discrete events/metrics: service name of class */
    public static final String MOM_SESSION = "MOMSession";
    /** Discrete events/metrics: service name of class */
    public static final String MOM_DESTINATION = "MOMDestination";
    /** Discrete events/metrics: service name of class */
    public static final String MOM_PRODUCER = "MOMProducer";
    /** Discrete events/metrics: service name of class */
    public static final String MOM_CONSUMER = "MOMConsumer";
    /** Discrete events/metrics: service name of class */
    public static final String MOM_RECEIVE_TIMEOUT = "MOMReceiveTimeout";

    /**
     * Service names longer than 15 characters are cut to 15 in metric names and event paths. For
     * example, MOM_RECEIVE_TIMEOUT is reported as "MOMReceiveTimeou".
     */
    public static final String TRANSFORMATION = "TransformationTime";
    
    /**
     * Severity values passed as eventSeverity. They must stay distinct because they are case
     * labels in ICEApplicationLogger; any other value is logged at debug.
     */
    public static final int FATAL = 16;
    public static final int ERROR = 8;
    public static final int WARN = 4;
    public static final int INFO = 2;
    public static final int DEBUG = 1;

}

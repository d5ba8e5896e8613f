/*
 * Caches JMS destinations by transport and name, creating each one on first request. The three
 * public lookups read the shared map without locking and fall back to createDestination on a miss.
 * createDestination takes a single lock, checks the map again and then builds the destination in
 * one of three ways: a temporary queue from the caller's session when the name is empty, a queue
 * or topic from a session for the four queue and topic connection types, or a JNDI lookup through
 * JNDIHelper for any other type. Results are stored under the transport id, a slash and the name,
 * and cleanUp empties the cache.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.jms.utils.DestinationUtils;
import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.logging.MOMEventLogger;
import com.zendanix.messaging.logging.MOMLoggingConstants;
import com.zendanix.messaging.util.MessagingException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.naming.NamingException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DestinationManager {

    private static final Logger logger = Logger.getLogger(DestinationManager.class.getName());
    private static final String SEPARATOR = "/";
    /**
     * Keyed by transport id + "/" + destination name, so the same name on two transports maps to
     * two entries. A ConcurrentHashMap lets readers call get without holding destnLock.
     */
    private final ConcurrentHashMap<String, Destination> destinationMap = new ConcurrentHashMap<String, Destination>();
    /**
     * One non-fair lock covers all keys, so creations for different names are serialized as well
     * as those for the same key.
     */
    private final Lock destnLock = new ReentrantLock(false);

    public Destination getDestination(BindingContext bContext, String destinationName) throws MessagingException {
        // Lock-free fast path: only a miss pays for the lock in createDestination.
        Destination destination = destinationMap.get(bContext.getTransportId() + SEPARATOR + destinationName);
        if (destination == null) {
            destination = createDestination(bContext, destinationName, null);
        }
        return destination;
    }

    /**
     * Same lookup, but a miss creates the destination on the caller's session. With an empty name
     * and a non-null session, each miss creates a new temporary queue.
     */
    public Destination getDestination(BindingContext bContext, String destinationName, Session session) throws MessagingException {
        Destination destination = destinationMap.get(bContext.getTransportId() + SEPARATOR + destinationName);
        if (destination == null) {
            destination = createDestination(bContext, destinationName, session);
        }
        return destination;
    }

    public Destination getDestination(BindingContext bContext, ServiceContext ctx, String destinationName, boolean isLegacy) throws MessagingException {
        Destination destination = destinationMap.get(bContext.getTransportId() + SEPARATOR + destinationName);
        if (destination == null) {
            destination = createDestination(bContext, destinationName, null);
        }
        // isLegacy is applied on every call, hits included. It is passed the same instance that
        // stays in the cache, so later callers of any overload receive that object.
        if (destination != null && isLegacy) {
            DestinationUtils.setNonJMSAttribute(destination);
        }
        return destination;
    }

    private Destination createDestination(BindingContext bContext, String destinationName, Session session) throws MessagingException {
        // The level is checked once, before the lock, and reused for the debug line after the put.
        final boolean trace = logger.isEnabledFor(Level.DEBUG);
        String key = bContext.getTransportId() + SEPARATOR + destinationName;
        Destination destination = null;
        destnLock.lock();
        try {
            // This second check runs under the lock because another thread may have created the
            // entry between the caller's unlocked get and lock(). An empty name skips it because
            // its key is extended later.
            if (!destinationName.equals("")) {
                destination = destinationMap.get(key);
                if (destination != null) {
                    return destination;
                }
            }
            // A temporary queue gets its key from the queue name the session returns. For
            // transport T1 and queue name Q the key is "T1/" + "Q" = "T1/Q", because the initial
            // key already ends with the slash.
            if ("".equals(destinationName) && session != null) {
                try {
                    TemporaryQueue tempQ = session.createTemporaryQueue();
                    destinationName = tempQ.getQueueName();
                    key += destinationName;
                    destination = tempQ;
                } catch (JMSException e) {
                    // Reported as a FATAL event, then rethrown as a critical MessagingException
                    // with the JMSException as its cause.
                    MOMEventLogger.notifyEvent(null, null, null, MOMEventLogger.DESTINATION_NOT_AVAILABLE, "Unable to create temp Queue in infrastructure " + bContext + " - msg " + e.getMessage(), MOMLoggingConstants.FATAL);
                    throw new MessagingException(MessagingException.S_TEMP_QUEUE_CREATION_FAILED, MessagingException.Severity.CRITICAL, "Unable to create temporary destination", e);
                }
            } else {
                if (bContext.getConnectionType() == MOMConstants.ConnectionType.WMQ_QUEUE || bContext.getConnectionType() == MOMConstants.ConnectionType.ACTMQ_QUEUE) {
                    Connection conn = bContext.getConnection();
                    if (conn == null) {
                        // Thrown outside the inner try and not a NamingException, so it reaches
                        // the caller directly; the outer finally still releases the lock.
                        throw new MessagingException(MessagingException.S_JNDI_LOOKUP_FAILED, MessagingException.Severity.CRITICAL, "Unable to create connection " + destinationName);
                    }
                    Session qSession = null;
                    try {
                        // A caller-supplied session is used as is and never closed here. Otherwise
                        // a non-transacted auto-acknowledge session is opened only to create the
                        // queue object and is closed in the finally.
                        if (session != null) {
                            destination = session.createQueue(destinationName);
                        } else {
                            qSession = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
                            destination = qSession.createQueue(destinationName);
                        }
                    } catch (javax.jms.JMSException e) {
                        // Logs the provider error code and linked exception at WARN, then wraps
                        // the exception; other exceptions are wrapped without logging.
                        logger.log(Level.WARN, "Unable to lookup " + destinationName
                                + " Error code " + e.getErrorCode() + " Message" + e.getMessage(), e.getLinkedException());
                        throw new MessagingException(MessagingException.S_JNDI_LOOKUP_FAILED, MessagingException.Severity.CRITICAL, "Unable to lookup " + destinationName, e);
                    } catch (Exception e) {
                        throw new MessagingException(MessagingException.S_JNDI_LOOKUP_FAILED, MessagingException.Severity.CRITICAL, "Unable to lookup " + destinationName, e);
                    } finally {
                        try {
                            if (qSession != null)
                                qSession.close();
                        } catch (Exception e) {
                            // Close failures are swallowed, so the created destination is still
                            // cached and returned.
                            logger.log(Level.INFO, "Exception in closing session");
                        }
                    }
                } else if (bContext.getConnectionType() == MOMConstants.ConnectionType.WMQ_TOPIC || bContext.getConnectionType() == MOMConstants.ConnectionType.ACTMQ_TOPIC) {
                    Connection conn = bContext.getConnection();
                    if (conn == null) {
                        throw new MessagingException(MessagingException.S_JNDI_LOOKUP_FAILED, MessagingException.Severity.CRITICAL, "Unable to create connection " + destinationName);
                    }
                    Session tSession = null;
                    try {
                        if (session != null) {
                            destination = session.createTopic(destinationName);
                        } else {
                            tSession = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
                            destination = tSession.createTopic(destinationName);
                        }
                    } catch (javax.jms.JMSException e) {
                        logger.log(Level.WARN, "Unable to lookup " + destinationName
                                + " Error code " + e.getErrorCode() + " Message" + e.getMessage(), e.getLinkedException());
                        throw new MessagingException(MessagingException.S_JNDI_LOOKUP_FAILED, MessagingException.Severity.CRITICAL, "Unable to lookup " + destinationName, e);
                    } catch (Exception e) {
                        throw new MessagingException(MessagingException.S_JNDI_LOOKUP_FAILED, MessagingException.Severity.CRITICAL, "Unable to lookup " + destinationName, e);
                    } finally {
                        try {
                            if (tSession != null)
                                tSession.close();
                        } catch (Exception e) {
                            logger.log(Level.INFO, "Exception in closing session");
                        }
                    }
                } else {
                    // Any other connection type resolves the name through JNDI; a NamingException
                    // thrown here is caught below.
                    destination = JNDIHelper.getDestination(bContext, destinationName);
                }
            }
            // Reached only when creation succeeded; every failure path throws before the put, so
            // nothing is cached for it.
            destinationMap.put(key, destination);
            if (trace) {
                logger.log(Level.DEBUG, "Created Destination  - " + destinationName + " with key " + key);
            }
        } catch (NamingException nEx) {
            MOMEventLogger.notifyEvent(null, null, null, MOMEventLogger.DESTINATION_NOT_AVAILABLE, "Unable to lookup destination " + destinationName + " in infrastructure " + bContext + " - msg " + nEx.getMessage(), MOMLoggingConstants.FATAL);
            throw new MessagingException(MessagingException.S_JNDI_LOOKUP_FAILED, MessagingException.Severity.CRITICAL, "Unable to lookup " + destinationName, nEx);
        } finally {
            // Unlocking in finally covers the early return of a cached entry as well as every
            // throw.
            destnLock.unlock();
        }
        return destination;
    }

    public void cleanUp() {
        // Clears cached entries only; destinations are not closed here, and the next lookup
        // creates them again.
        destinationMap.clear();
    }
}

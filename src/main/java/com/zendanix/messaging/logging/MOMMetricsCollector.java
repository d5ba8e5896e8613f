package com.zendanix.messaging.logging;

import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.util.MessagingException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * MOM Metrics Collector. Encapsulates an instance of class implementing IMetricsCollector.
 * Handles destruction of an IMetricsCollector instance when appropriate.
 * <p>
 * <em>
 * IMPL NOTE: Problems while instantiating the Metrics Collector are logged rather than thrown.
 * </em>
 */
public class MOMMetricsCollector {

    private static final Logger logger = Logger.getLogger(MOMMetricsCollector.class.getName());
    /**
     * Shared by every caller in the JVM. While it is null, metrics are off and every forwarding
     * method below does nothing.
     */
    private static IMetricsCollector metricsCollector = null;

    /**
     * Calls close on the collector only when isCloseSupported allows it, but always drops the
     * collector, so metrics stay off until start runs again.
     */
    public static void close() {

        if (isCloseSupported()) {
            metricsCollector.close();
        }
        // Cleared even when closing was skipped by the system property or by the collector, so
        // that instance is never closed and no longer used.
        metricsCollector = null;
    }

    static boolean isEnabled() {
        return metricsCollector != null;
    }

    public static void updateCount(String endPoint, String serviceName, MOMConstants.Role role, String methodName) {

        if (isEnabled()) {
            metricsCollector.updateCount(endPoint, serviceName, role, methodName);
        }
    }

    public static void updateCountWithKey(String endPoint, String serviceName, MOMConstants.Role role, String methodName,
                                          String key) {

        if (isEnabled()) {
            metricsCollector.updateCountWithKey(endPoint, serviceName, role, methodName, key);
        }
    }

    public static void serviceUnavailable(String endPoint, String serviceName, MOMConstants.Role role, String methodName) {

        if (isEnabled()) {
            metricsCollector.serviceUnavailable(endPoint, serviceName, role, methodName);
        }
    }

    public static void updateCommunicationError(String endPoint, String serviceName, MOMConstants.Role role,
                                                String methodName) {

        if (isEnabled()) {
            metricsCollector.updateCommunicationError(endPoint, serviceName, role, methodName);
        }
    }

    public static void updateOtherError(String endPoint, String serviceName, MOMConstants.Role role, String methodName) {

        if (isEnabled()) {
            metricsCollector.updateOtherError(endPoint, serviceName, role, methodName);
        }
    }

    public static void updateTimeout(String endPoint, String serviceName, MOMConstants.Role role, String methodName) {

        if (isEnabled()) {
            metricsCollector.updateTimeout(endPoint, serviceName, role, methodName);
        }
    }

    public static void updateKeyItem(String endPoint, String serviceName, MOMConstants.Role role, String methodName, String key,
                                     long value) {

        if (isEnabled()) {
            metricsCollector.updateKeyItem(endPoint, serviceName, role, methodName, key, value);
        }
    }

    /**
     * Returns null when metrics are off. The matching post method accepts that null as txRecord.
     */
    public static Object preSendTransaction(String endPoint, String serviceName, MOMConstants.Role role, String methodName, int messageSize) {

        if (isEnabled()) {
            return metricsCollector.preSendTransaction(endPoint, serviceName, role, methodName, messageSize);
        }
        return null;
    }

    /**
     * Invoked after a send transaction is processed.
     *
     * @param txRecord transaction record generated from the invoking preXXXXTransaction API. May be null if
     *                 the preXXXXTransaction API failed.
     */
    public static void postSendTransaction(String endPoint, String serviceName, MOMConstants.Role role, String methodName,
                                           int messageSize, Object txRecord) {

        if (isEnabled()) {
            metricsCollector.postSendTransaction(endPoint, serviceName, role, methodName, messageSize, txRecord);

        }
    }

    public static Object preReceiveTransaction(String endPoint, String serviceName, MOMConstants.Role role, String methodName,
                                               int messageSize) {

        if (isEnabled()) {
            return metricsCollector.preReceiveTransaction(endPoint, serviceName, role, methodName, messageSize);
        }
        return null;
    }

    /**
     * Invoked after a receive transaction is processed.
     *
     * @param txRecord transaction record generated from the invoking preXXXXTransaction API.  May be null if
     *                 the preXXXXTransaction API failed.
     */
    public static void postReceiveTransaction(String endPoint, String serviceName, MOMConstants.Role role, String methodName,
                                              int messageSize, Object txRecord) {

        if (isEnabled()) {
            metricsCollector.postReceiveTransaction(endPoint, serviceName, role, methodName, messageSize, txRecord);
        }
    }

    /**
     * Returns null when metrics are off, as the send and receive variants do.
     */
    public static Object preTransaction(String endPoint, String serviceName, MOMConstants.Role role, String methodName,
                                        int messageSize) {

        if (isEnabled()) {
            return metricsCollector.preTransaction(endPoint, serviceName, role, methodName, messageSize);
        }
        return null;
    }

    /**
     * Invoked after a transaction is processed.
     *
     * @param txRecord transaction record generated from the invoking preXXXXTransaction API.  May be null if
     *                 the preXXXXTransaction API failed.
     */
    public static void postTransaction(String endPoint, String serviceName, MOMConstants.Role role, String methodName,
                                       int messageSize, Object txRecord) {

        if (isEnabled()) {
            metricsCollector.postTransaction(endPoint, serviceName, role, methodName, messageSize, txRecord);
        }
    }

    /**
     * The property is read on every call, so it can be changed at run time. Boolean.getBoolean
     * treats only "true", ignoring case, as set.
     */
    public static boolean isCloseSupported() {

        // Closing can be disabled with the mom.metrics.closing.disable system property.
        boolean closingDisabled = Boolean.getBoolean("mom.metrics.closing.disable");

        return !closingDisabled && MOMMetricsCollector.isEnabled() && metricsCollector.isCloseSupported();
    }

    /**
     * Returns the MetricsCollector instance.
     */
    static IMetricsCollector getMetricsCollector() {
        return metricsCollector;
    }

    /**
     * Creates a new instance of MetricsCollector unless the mom.metrics.disable system property is set.
     */

    public static void start(EnterpriseLoggingFactory enterpriseLoggingFactory) throws MessagingException {

        // Only the value "true", ignoring case, disables metrics. Any other value, or no property
        // at all, enables them.
        boolean metricsDisabled = Boolean.getBoolean("mom.metrics.disable");
        if (!metricsDisabled) {
            // Throwable is caught so any failure, including an Error or a null factory, only
            // leaves metrics off and never reaches the caller. The declared MessagingException is
            // not raised here.
            try {
                // Repeated calls keep the first collector. While one exists, start does nothing
                // and never touches the factory.
                if (metricsCollector == null) {
                    synchronized (MOMMetricsCollector.class) {
                        if (metricsCollector == null) {
                            // A factory that returns null leaves metrics off, the same as a
                            // failure.
                            metricsCollector = enterpriseLoggingFactory.createMetricsCollector();
                        }
                    }
                }
            } catch (Throwable ex) {
                logger.log(Level.WARN, "Error initializing metrics collector.", ex);
            }
        }
    }
}

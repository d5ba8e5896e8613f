/*
 * Forwards MOM metrics calls to an ICE MetricsCollector, choosing the service-side collector
 * method for PROVIDER and the client-side one for any other role, null included. Each metric is
 * keyed by the "endpoint:service:method" name that getIceMethodName builds. Timed transactions
 * come in two halves: a pre method returns the collector's transaction record as an opaque Object,
 * and the matching post method must receive that object to finish the measurement. Every collector
 * call is wrapped so failures are logged as warnings rather than thrown; pre methods then return
 * null, and post methods skip a null record.
 */
package com.zendanix.messaging.logging;

import com.zendanix.ice.client.logging.MetricsCollector;
import com.zendanix.ice.client.logging.records.TransactionRecord;
import com.zendanix.messaging.config.MOMConstants;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class ICEMetricsCollector implements IMetricsCollector {
    /**
     * A single colon, unlike the "::" used in event paths by ICEApplicationLogger.
     */
    private static final String DELIMITER = ":";
    private final static Logger logger = Logger.getLogger(ICEMetricsCollector.class.getName());
    
    private MetricsCollector metricsCollector;
    private boolean closeSupported = true;

    /**
     * Package-private so code in this package can supply its own collector, skipping the
     * reporting-group lookup and the close probe; closeSupported then stays true.
     */
    ICEMetricsCollector(MetricsCollector metricsCollector) {
        this.metricsCollector = metricsCollector;
    }
    
    public ICEMetricsCollector() {
        // The reporting group comes from the system property mom.metrics.group, falling back to
        // "MOMClient".
        String reportingGroup = System.getProperty("mom.metrics.group", "MOMClient");
        metricsCollector = new MetricsCollector(reportingGroup, '0');
        // Probes once for a public close method; only a NoSuchMethodException turns closeSupported
        // off.
        try {
            Class clazz = Class.forName(MetricsCollector.class.getName());
            clazz.getMethod("close");
            logger.info("ESSM Metrics collector closing is supported");
        } catch (ClassNotFoundException e) {
            logger.error("Metrics collector has not been found", e);
        } catch (NoSuchMethodException e) {
            closeSupported = false;
            logger.warn("ESSM Metrics collector closing is not supported");
        }
    }
    
    public void close() {
        try {
            // Reflection lets this run whether or not MetricsCollector has a public close method;
            // closeSupported is not checked here.
            Class clazz = Class.forName(MetricsCollector.class.getName());
            Method method = clazz.getMethod("close");
            method.invoke(metricsCollector);
        } catch (ClassNotFoundException e) {
            logger.error("Metrics collector has not been found", e);
        } catch (NoSuchMethodException e) {
            logger.warn("ESSM Metrics collector closing is not supported");
        } catch (InvocationTargetException e) {
            logger.warn("Error while closing ESSM Metrics collector", e);
        } catch (IllegalAccessException e) {
            logger.warn("Error while closing ESSM Metrics collector", e);
        }
        // Once cleared, later update calls fail on the null collector and end in their logged
        // warning instead of reaching the caller.
        metricsCollector = null;
    }
    
    @Deprecated
    public void updateCount(String endPoint, String serviceName, MOMConstants.Role role, String methodName) {
        try {
            // Counts one hit keyed by the method name itself; updateCountWithKey below does the
            // same with a caller-chosen key, passing the increment 1 and 30000 unchanged.
            if(role == MOMConstants.Role.PROVIDER)
                metricsCollector.updateServiceCount(null, getIceMethodName(endPoint, serviceName, methodName), methodName, 1L, 30000);
            else
                metricsCollector.updateClientCount(null, getIceMethodName(endPoint, serviceName, methodName), methodName, 1L, 30000);
         } catch (Exception e) {
            logger.warn("Unable to update metrics collector ", e);
        }
    }
    
    public void updateCountWithKey(String endPoint, String serviceName, MOMConstants.Role role, String methodName, String key) {
        try {
            if(role == MOMConstants.Role.PROVIDER)
                metricsCollector.updateServiceCount(null, getIceMethodName(endPoint, serviceName, methodName), key, 1L, 30000);
            else
                metricsCollector.updateClientCount(null, getIceMethodName(endPoint, serviceName, methodName), key, 1L, 30000);
         } catch (Exception e) {
            logger.warn("Unable to update metrics collector ", e);
        }
    }

    public void serviceUnavailable(String endPoint, String serviceName, MOMConstants.Role role, String methodName) {
        try {
            // This and the next three error methods share one shape: a single collector call
            // chosen by role, with no count or value argument.
            if(role == MOMConstants.Role.PROVIDER)
                metricsCollector.serviceServiceUnavailable(null, getIceMethodName(endPoint, serviceName, methodName));
            else
                metricsCollector.clientServiceUnavailable(null, getIceMethodName(endPoint, serviceName, methodName));
         } catch (Exception e) {
            logger.warn("Unable to update metrics collector ", e);
        }
    }

    public void updateCommunicationError(String endPoint, String serviceName, MOMConstants.Role role, String methodName) {
        try {
            if(role == MOMConstants.Role.PROVIDER)
                metricsCollector.serviceCommunicationError(null, getIceMethodName(endPoint, serviceName, methodName));
            else
                metricsCollector.clientCommunicationError(null, getIceMethodName(endPoint, serviceName, methodName));
         } catch (Exception e) {
            logger.warn("Unable to update metrics collector ", e);
        }
    }

    public void updateOtherError(String endPoint, String serviceName, MOMConstants.Role role, String methodName) {
        try {
            if(role == MOMConstants.Role.PROVIDER)
                metricsCollector.serviceOtherError(null, getIceMethodName(endPoint, serviceName, methodName));
            else
                metricsCollector.clientOtherError(null, getIceMethodName(endPoint, serviceName, methodName));
         } catch (Exception e) {
            logger.warn("Unable to update metrics collector ", e);
        }
    }

    public void updateTimeout(String endPoint, String serviceName, MOMConstants.Role role, String methodName) {
        try {
            if(role == MOMConstants.Role.PROVIDER)
                metricsCollector.serviceTimeout(null, getIceMethodName(endPoint, serviceName, methodName));
            else
                metricsCollector.clientTimeout(null, getIceMethodName(endPoint, serviceName, methodName));
         } catch (Exception e) {
            logger.warn("Unable to update metrics collector ", e);
        }
    }

    public void updateKeyItem(String endPoint, String serviceName, MOMConstants.Role role, String methodName, String key, long value) {
        try {
            // Records the caller's value under the caller's key instead of a count of one, with
            // the same 30000 argument as the count methods.
            if(role == MOMConstants.Role.PROVIDER)
                metricsCollector.updateServiceItem(null, getIceMethodName(endPoint, serviceName, methodName), key, value, 30000);
            else
                metricsCollector.updateClientItem(null, getIceMethodName(endPoint, serviceName, methodName), key, value, 30000);
         } catch (Exception e) {
            logger.warn("Unable to update metrics collector ", e);
        }
    }

    public Object preSendTransaction(String endPoint, String serviceName, MOMConstants.Role role, String methodName, int messageSize) {
        try {
            // The returned TransactionRecord must be handed back to postSendTransaction; on
            // failure the final line returns null.
            if(role == MOMConstants.Role.PROVIDER)
                return metricsCollector.serviceReceiveRequest(null, getIceMethodName(endPoint, serviceName, methodName), 0);
            else
                return metricsCollector.clientSendRequest(null, getIceMethodName(endPoint, serviceName, methodName), messageSize);
         } catch (Exception e) {
            logger.warn("Unable to update metrics collector ", e);
        }
        return null;
    }

    public void postSendTransaction(String endPoint, String serviceName, MOMConstants.Role role, String methodName, int messageSize, Object txRecord) {
        try {
            // A null record, for example from a failed pre call, makes this a no-op, so a missed
            // start never produces an unmatched end.
            if(txRecord != null) {
                // Provider side finishes with serviceTransmitReply and client side with
                // clientReceiveReply, pairing with serviceReceiveRequest and clientSendRequest in
                // the pre methods.
                if(role == MOMConstants.Role.PROVIDER)
                    metricsCollector.serviceTransmitReply( null, getIceMethodName(endPoint, serviceName, methodName), messageSize, (TransactionRecord) txRecord);
                else
                    metricsCollector.clientReceiveReply(null, getIceMethodName(endPoint, serviceName, methodName), 0, (TransactionRecord) txRecord);
            }
         } catch (Exception e) {
            logger.warn("Unable to update metrics collector ", e);
        }
    }

    public Object preReceiveTransaction(String endPoint, String serviceName, MOMConstants.Role role, String methodName, int messageSize) {
        try {
            // Both branches pass messageSize through to the collector; preTransaction below is
            // built the same way.
            if(role == MOMConstants.Role.PROVIDER)
                return metricsCollector.serviceReceiveRequest(null, getIceMethodName(endPoint, serviceName, methodName), messageSize);
            else
                return metricsCollector.clientSendRequest(null, getIceMethodName(endPoint, serviceName, methodName), messageSize);
         } catch (Exception e) {
            logger.warn("Unable to update metrics collector ", e);
        }
        return null;
    }

    public void postReceiveTransaction(String endPoint, String serviceName, MOMConstants.Role role, String methodName, int messageSize, Object txRecord) {
        try {
            // The cast expects an object returned by one of the pre methods; any other type fails
            // the cast and is logged like other errors.
            if(txRecord != null) {
                if(role == MOMConstants.Role.PROVIDER)
                    metricsCollector.serviceTransmitReply( null, getIceMethodName(endPoint, serviceName, methodName), messageSize, (TransactionRecord) txRecord);
                else
                    metricsCollector.clientReceiveReply(null, getIceMethodName(endPoint, serviceName, methodName), messageSize, (TransactionRecord) txRecord);
            }
        } catch (Exception e) {
            logger.warn("Unable to update metrics collector ", e);
        }
    }

    public Object preTransaction(String endPoint, String serviceName, MOMConstants.Role role, String methodName, int messageSize) {
        try {
            if(role == MOMConstants.Role.PROVIDER)
                return metricsCollector.serviceReceiveRequest(null, getIceMethodName(endPoint, serviceName, methodName), messageSize);
            else
                return metricsCollector.clientSendRequest(null, getIceMethodName(endPoint, serviceName, methodName), messageSize);
         } catch (Exception e) {
            logger.warn("Unable to update metrics collector ", e);
        }
        return null;
    }

    public void postTransaction(String endPoint, String serviceName, MOMConstants.Role role, String methodName, int messageSize, Object txRecord) {
        try {
            if(txRecord != null) {
                if(role == MOMConstants.Role.PROVIDER)
                    metricsCollector.serviceTransmitReply( null, getIceMethodName(endPoint, serviceName, methodName), messageSize, (TransactionRecord) txRecord);
                else
                    metricsCollector.clientReceiveReply(null, getIceMethodName(endPoint, serviceName, methodName), messageSize, (TransactionRecord) txRecord);
            }
        } catch (Exception e) {
            logger.warn("Unable to update metrics collector ", e);
        }
    }

    /**
     * Service names are cut to 15 characters: ("ep1", "VeryLongServiceName", "send") gives
     * "ep1:VeryLongService:send". A null endPoint or methodName is appended as "null", while a
     * null serviceName throws, which every caller catches and logs.
     */
    private String getIceMethodName(String endPoint, String serviceName, String methodName) {
        StringBuilder iceMethodName = new StringBuilder();
        iceMethodName.append(endPoint).append(DELIMITER);
        iceMethodName.append(serviceName.length() > 15 ? serviceName.substring(0, 15) : serviceName).append(DELIMITER);
        iceMethodName.append(methodName);
        return iceMethodName.toString();
    }

    public boolean isCloseSupported() {
        return closeSupported;
    }

    /**
     * Package-private access to the wrapped collector, which is null after close.
     */
    MetricsCollector getMetricsCollector() {
        return metricsCollector;
    }
}

/*
 * Holds one process-wide application logger and forwards discrete events to it from static
 * methods, dropping events while none is set. start builds it once from an
 * EnterpriseLoggingFactory; close shuts it down if supported and clears it, after which start can
 * build a new one.
 */
package com.zendanix.messaging.logging;

import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.util.MessagingException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Static entry point for posting discrete events to the configured application logger.
 */
public abstract class MOMEventLogger {

    private static final Logger logger = Logger.getLogger(MOMEventLogger.class.getName());

    public static String CONNECTION_CREATED = "CONNECTION_CREATED";
    public static String CONNECTION_DESTROYED = "CONNECTION_DESTROYED"; 
    public static String CONNECTION_RECONNECTED = "CONNECTION_REESTABLISHED";
    public static String DESTINATION_NOT_AVAILABLE = "DESTINATION_NOT_AVAILABLE";
    
    /**
     * volatile so a logger set by start or cleared by close is seen by posting threads without
     * locking.
     */
    private static volatile IApplicationLogger appLogger = null;

    static boolean isEnabled() {
        return appLogger != null;
    }

    public static void notifyEvent(String endPoint, String serviceName, MOMConstants.Role role, String methodName, 
            String eventMessage, int eventSeverity) {
        // One read into a local, so a concurrent close cannot null the field between the check and
        // the call.
        IApplicationLogger current = appLogger;
        if(current != null) {
            current.notifyEvent(endPoint, serviceName, role, methodName, eventMessage, eventSeverity);
        }
    }

    public static void notifyEvent(String endPoint, String serviceName, MOMConstants.Role role, String methodName, 
            String apiSendTime, String brokerSendTime, String apiReceiveTime, int eventSeverity) {
        IApplicationLogger current = appLogger;
        if(current != null) {
            current.notifyEvent(endPoint, serviceName, role, methodName, apiSendTime, brokerSendTime, apiReceiveTime, eventSeverity);
        }
    }

    public static void start(EnterpriseLoggingFactory enterpriseLoggingFactory) throws MessagingException {
        if (!Boolean.getBoolean("mom.discreteevents.disable")) {
            try {
                // Double-checked under the class lock: only the first caller to find no logger
                // creates one.
                if (appLogger == null) {
                    synchronized (MOMEventLogger.class) {
                        if (appLogger == null) {
                            // A factory with events switched off returns null, so events stay off
                            // and a later start tries again.
                            appLogger = enterpriseLoggingFactory.createApplicationLogger();
                        }
                    }
                }   
            } catch (Throwable ex) {
                // Every Throwable, the factory's MessagingException included, ends here, so start
                // does not throw on failure.
                logger.log(Level.WARN, "Error initializing Application Logger", ex);
            }
        }
    }
    
    public static IApplicationLogger getApplicationLogger() {
        return appLogger;
    }

    public static void close() {
        if (isCloseSupported()) {
            appLogger.close();
        }
        appLogger = null;
    }
    
    public static boolean isCloseSupported() {
        boolean closingDisabled = Boolean.getBoolean("mom.discreteevents.closing.disable");
        // With mom.discreteevents.closing.disable set to "true", close only drops the logger
        // without closing it.
        return !closingDisabled && isEnabled() && appLogger.isCloseSupported();
    }
}

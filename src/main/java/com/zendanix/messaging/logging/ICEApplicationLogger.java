/*
 * Maps MOM discrete events onto the ICE ApplicationLogger. Each event becomes an ApplicationRecord
 * carrying the method name, a path from endpoint and shortened service name, a reporting type and
 * the message, and is sent to the logger call for its severity. The three-time variant folds its
 * times into one message and reuses that path. Close support is probed by reflection in the
 * constructor, and close itself is invoked reflectively.
 */
package com.zendanix.messaging.logging;

import IceATH.ATH;

import com.zendanix.ice.client.logging.ApplicationLogger;
import com.zendanix.ice.client.logging.records.ApplicationRecord;
import com.zendanix.messaging.config.MOMConstants;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class ICEApplicationLogger implements IApplicationLogger {
    private final static Logger logger = Logger.getLogger(ICEApplicationLogger.class.getName());
    private ApplicationLogger appLogger = null;
    /**
     * Becomes false only when the constructor finds no public close method; a
     * ClassNotFoundException during the probe leaves it true.
     */
    private boolean closeSupported = true;
    
    private final static String DELIMITER = "::";
    
    public ICEApplicationLogger() {
        // Used only by close; notifyEvent fetches ApplicationLogger.getLogger() again for every
        // event.
        appLogger = ApplicationLogger.getLogger();
        
        try {
            Class clazz = Class.forName(ApplicationLogger.class.getName());
            clazz.getMethod("close");
            logger.info("ESSM ApplicationLogger closing is supported");
        } catch (ClassNotFoundException e) {
            logger.error("ESSM Application Logger has not been found", e);
        } catch (NoSuchMethodException e) {
            closeSupported = false;
            logger.warn("ESSM Application Logger closing is not supported");
        }
    }
    
    public void notifyEvent(String endPoint, String serviceName, MOMConstants.Role role, String methodName, 
            String eventMessage, int eventSeverity) {
        try {
            StringBuilder icePathName = new StringBuilder();
            icePathName.append(endPoint != null ? endPoint: "").append(DELIMITER);
            // Null parts become empty and service names over 15 characters keep their first 15: a
            // null endPoint with service "Orders" gives "::Orders".
            icePathName.append(serviceName != null ? ((serviceName.length() > 15) ? serviceName.substring(0, 15) : serviceName): "");
            
            ApplicationRecord record = createApplicationRecord(null, eventSeverity);
            record.setServerMethodName(methodName);
            record.setPathInformation(icePathName.toString());
            if(role != null){
                // PROVIDER reports as 'S' and any other non-null role as 'C'; a null role leaves
                // the reporting type unset.
                record.setReportingType((role == MOMConstants.Role.PROVIDER) ? 'S' : 'C');
            }
            record.setAdvisoryText(eventMessage);

            ApplicationLogger currentLogger = ApplicationLogger.getLogger();
            // FATAL 16, ERROR 8, WARN 4 and INFO 2 have their own calls; DEBUG 1 and any other
            // value, such as 3, go to debug.
            switch (eventSeverity) {
                case MOMLoggingConstants.ERROR:
                    currentLogger.error(record);
                    break;
                case MOMLoggingConstants.WARN:
                    currentLogger.warn(record);
                    break;
                case MOMLoggingConstants.INFO:
                    currentLogger.info(record);
                    break;
                case MOMLoggingConstants.FATAL:
                    currentLogger.fatal(record);
                    break;
                default:
                    currentLogger.debug(record);
            }
        } catch (Exception e) {
            // Any failure while building or posting the record is logged as a warning and never
            // reaches the caller.
            logger.warn("Unable to notify event ", e);
        }
    }
    
    public void notifyEvent(String endPoint, String serviceName, MOMConstants.Role role, String methodName, String apiSendTime, 
            String brokerSendTime, String apiReceiveTime, int eventSeverity) {
        String message = createEventMessage(apiSendTime, brokerSendTime, apiReceiveTime);
        notifyEvent(endPoint, serviceName, role, methodName, message, eventSeverity);
    }
    
    /**
     * Creates event message from different times, like Send time, Broker receive time and Receive time for consumer.
     */
    private String createEventMessage(String apiSendTime, String brokerSendTime, String apiReceiveTime) {
        // Each non-null time adds its label and value, each followed by "::": ("t1", null, "t3")
        // gives "SEND::t1::RECEIVE::t3::", and all nulls give an empty message.
        StringBuilder message = new StringBuilder();
        if(apiSendTime != null) {
            message.append("SEND").append(DELIMITER);
            message.append(apiSendTime).append(DELIMITER);
        }
        if(brokerSendTime != null) {
            message.append("QUEUE").append(DELIMITER);
            message.append(brokerSendTime).append(DELIMITER);
        }
        if(apiReceiveTime != null) {
            message.append("RECEIVE").append(DELIMITER);
            message.append(apiReceiveTime).append(DELIMITER);        
        }
        return message.toString();
    }

    private ApplicationRecord createApplicationRecord(ATH ath, int logLevel) {
        final ApplicationRecord record;
        // notifyEvent passes a null ATH, so records are built from the severity value.
        if (ath != null) {
            record = new ApplicationRecord(ath);
        } else {
            record = new ApplicationRecord(logLevel);
        }
        return record;
    }

    public void close() {
        try {
            // Reflection lets this run whether or not ApplicationLogger has a public close method;
            // closeSupported is not consulted here.
            Class clazz = Class.forName(ApplicationLogger.class.getName());
            Method method = clazz.getMethod("close");
            method.invoke(appLogger);
        } catch (ClassNotFoundException e) {
            logger.error("Application Logger has not been found", e);
        } catch (NoSuchMethodException e) {
            logger.warn("ESSM Application Logger closing is not supported");
        } catch (InvocationTargetException e) {
            logger.warn("Error while closing ESSM Application Logger", e);
        } catch (IllegalAccessException e) {
            logger.warn("Error while closing ESSM Application Logger", e);
        }
        // Cleared after a successful close and after any of the caught failures.
        appLogger = null;
    }

    public boolean isCloseSupported() {
        return closeSupported;
    }
}

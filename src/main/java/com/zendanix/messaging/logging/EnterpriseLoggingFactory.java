/*
 * Resolves once, at construction, which classes act as the metrics collector and the application
 * logger, then builds instances of them on demand. The constructor reads both class names from the
 * properties manager and loads each one unless a system property switches that feature off. A
 * class that is missing or fails the interface check is logged and rejected with a critical
 * MessagingException. The create methods later call the stored class's no-argument constructor, or
 * return null for a feature that was switched off.
 */
package com.zendanix.messaging.logging;

import com.zendanix.messaging.config.IPropertiesManager;
import com.zendanix.messaging.util.MessagingException;
import com.zendanix.messaging.util.ReflectionUtil;

import org.apache.log4j.Logger;

public class EnterpriseLoggingFactory {
    private static final Logger log = Logger.getLogger(EnterpriseLoggingFactory.class);
    
    /**
     * Both fields stay null when their feature is switched off by system property; the create
     * methods treat null as "disabled".
     */
    private Class metricsCollectorClass;
    private Class applicationLoggerClass;
    
    public EnterpriseLoggingFactory(IPropertiesManager propertiesManager) throws MessagingException {
        // When a property is absent, the ICE implementations in this package are the defaults.
        String metricsClassName = propertiesManager.getStringProperty("mom.enterpriselogging.metrics.class", 
            "com.zendanix.messaging.logging.ICEMetricsCollector");        
        String applicationLoggerClassName = propertiesManager.getStringProperty("mom.enterpriselogging.events.class", 
            "com.zendanix.messaging.logging.ICEApplicationLogger");
        //Metrics collector
        if(!Boolean.getBoolean("mom.metrics.disable")) {
            // Boolean.getBoolean is true only when the system property exists and equals "true"
            // ignoring case, so any other value, or none, keeps metrics enabled.
            try {
                if (log.isInfoEnabled()) {
                    log.info("Metrics Collector implementation: " + metricsClassName);
                }
                
                metricsCollectorClass = Class.forName(metricsClassName);
                // Rejecting such classes here is what lets createMetricsCollector cast the new
                // instance to IMetricsCollector.
                if (!ReflectionUtil.isImplementing(metricsCollectorClass, IMetricsCollector.class)) {
                    throwMessagingException("mom.enterpriselogging.metrics.class " +
                    		"defines class not implementing " + IMetricsCollector.class);
                }
            } catch (ClassNotFoundException e) {
                // The metrics class is checked first, so a bad metrics setting stops the
                // constructor before the application logger class is looked up.
                throwMessagingException("mom.enterpriselogging.metrics.class defines non-existing class[" + metricsClassName + "].");
            }
        }
        // Same pattern as for metrics, keyed on its own system property, so each feature can be
        // switched off separately.
        if(!Boolean.getBoolean("mom.discreteevents.disable")) {
            try {
                if (log.isInfoEnabled()) {
                    log.info("Application Logger implementation: " + applicationLoggerClassName);
                }
                
                applicationLoggerClass = Class.forName(applicationLoggerClassName);
                if (!ReflectionUtil.isImplementing(applicationLoggerClass, IApplicationLogger.class)) {
                    throwMessagingException("mom.enterpriselogging.events.class " +
                            "defines class not implementing " + IApplicationLogger.class);
                }
            } catch (ClassNotFoundException e) {
                throwMessagingException("mom.enterpriselogging.events.class defines " +
                        "non-existing class[" + applicationLoggerClassName + "].");
            }
        }
    }
    
    /**
     * Never returns normally; callers rely on the throw to leave after logging, and every
     * configuration failure gets the same code and CRITICAL severity.
     */
    private void throwMessagingException(String message) throws MessagingException {
        log.error(message);
        throw new MessagingException(MessagingException.C_ILLEGAL_ENTERPRISE_LOGGING_CONFIGURATION, 
                MessagingException.Severity.CRITICAL, message);
    }
    
    /**
     * Keeps the reflective failure as the cause; used by the create methods.
     */
    private void throwMessagingException(String message, Exception exception) throws MessagingException {
        log.error(message);
        throw new MessagingException(MessagingException.C_ILLEGAL_ENTERPRISE_LOGGING_CONFIGURATION, 
                MessagingException.Severity.CRITICAL, message, exception);
    }
    
    /**
     * Returns the ApplicationLogger class found in the classpath.
     * 
     * @return the ApplicationLogger class
     */
    public Class getApplicationLoggerClass() {
        return applicationLoggerClass;
    }
    
    /**
     * Returns the MetricsCollector class found in the classpath.
     * 
     * @return the MetricsCollector class
     */
    public Class getMetricsCollectorClass() {
        return metricsCollectorClass;
    }
    
    /**
     * Attempts to create an instance of MetricsCollector by invoking the class's default constructor.
     * 
     * @return an instance of {@link IMetricsCollector}
     * @throws MessagingException if an exception occurs when attempting to instantiate the class
     */
    public IMetricsCollector createMetricsCollector() throws MessagingException {
        if (metricsCollectorClass == null) {
            return null;
        }
        
        IMetricsCollector metricsCollector = null;
        try {
            // Each call builds a new instance through the no-argument constructor; nothing is
            // cached.
            metricsCollector = (IMetricsCollector)metricsCollectorClass.newInstance();
        } catch (InstantiationException e) {
            throwMessagingException("Cannot instantiate " + metricsCollectorClass + " metrics collector.", e);
        } catch (IllegalAccessException e) {
            throwMessagingException("Cannot use default constructor to create " 
                    + metricsCollectorClass + " metrics collector.", e);
        }
        // Reached only on success, because both catch branches throw through the helper.
        return metricsCollector;
    }
    
    /**
     * Attempts to create an instance of ApplicationLogger by invoking the class's default constructor.
     * 
     * @return an instance of {@link IApplicationLogger}
     * @throws MessagingException if an exception occurs when attempting to instantiate the class
     */
    public IApplicationLogger createApplicationLogger() throws MessagingException {
        // Null means discrete events were switched off when the factory was built.
        if (applicationLoggerClass == null) {
            return null;
        }
        
        IApplicationLogger applicationLogger = null;
        try {
            applicationLogger = (IApplicationLogger)applicationLoggerClass.newInstance();
        } catch (InstantiationException e) {
            throwMessagingException("Cannot instantiate " + applicationLoggerClass + " application logger.", e);
        } catch (IllegalAccessException e) {
            throwMessagingException("Cannot use default constructor to create " 
                    + applicationLoggerClass + " application logger.", e);
        }
        
        return applicationLogger;
    }
}

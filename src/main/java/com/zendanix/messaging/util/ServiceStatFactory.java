/*
 * Caches one StatCollector per name, creating a SimpleStatCollectorImpl the first time a name is
 * asked for. The method is synchronized, so concurrent first calls for the same name share one
 * instance. If creation throws MessagingException, it returns null and caches nothing, so the next
 * call tries again.
 */
package com.zendanix.messaging.util;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 *  Provides a factory for the statistics. 
 *  @see StatCollector
 */
public class ServiceStatFactory {
	private static final Logger logger = Logger.getLogger(ServiceStatFactory.class.getName());
    /**
     * Static and shared by all callers for the JVM's lifetime, and a null name makes get throw
     * NullPointerException.
     */
    private static ConcurrentHashMap<String, StatCollector> table = new ConcurrentHashMap <String, StatCollector> ();
    /** 
     *  Gets an instance of the statistic collector
     */
    public static synchronized StatCollector getServiceStat(String name) {
        try {
            StatCollector statCollector = table.get(name);
            if (statCollector == null) {
                statCollector = new SimpleStatCollectorImpl(name);
                table.put(name, statCollector);
            }
            return statCollector;
        } 
        catch (MessagingException e) {
        	logger.log(Level.DEBUG,"Could not create the statistical collector ", e);
        	return null;
        }
    }
}

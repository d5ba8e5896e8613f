package com.zendanix.messaging.util;

import java.lang.management.ManagementFactory;
import java.util.Hashtable;

import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/** 
 *  A simple registration utility
 */
public class JMXRegister
{
	private static final Logger logger = Logger.getLogger(JMXRegister.class.getName());
	
    /** 
     *  Registers a MBean. 
     *  
     *  @param name name of the service which the MBean represents 
     *  @param impl Dynamic MBean property
     */
    public static void register (String name, SimpleStatCollectorImpl impl) 
    {
        try {
            Hashtable<String,String> keyProperties = new Hashtable<String,String>();
            keyProperties.put("name", name);
            // The name becomes MomMetrics:name=<name>. A name already registered, or one that is
            // not a legal ObjectName value, is only logged at INFO and registration is skipped.
            ManagementFactory.getPlatformMBeanServer().registerMBean(new BaseDynamicMBean(impl),new ObjectName("MomMetrics", keyProperties));
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Unable to register " + name, e);
        }
    }
}

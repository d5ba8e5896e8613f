package com.zendanix.jms.utils;

import com.ibm.mq.jms.MQQueue;

import javax.jms.Destination;
import javax.jms.JMSException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is to work with JMS Destination objects
 * 
 *
 */
public class DestinationUtils {

	/** The logger for this class */
	private static final Logger logger = Logger.getLogger(DestinationUtils.class.getName());
    
	
	/**
	 * This will set the non JMS attribute section IBM MQSeries
	 * to allow non JMS clients to users the destination
	 * 
	 * @param d - the destination from JNDI
	 */
    public static void setNonJMSAttribute(Destination d) {    
        
        // Null destinations and anything that is not an MQQueue pass through untouched.
        if (d != null) {            
            
	        if (d instanceof MQQueue) {
	            MQQueue destination = (MQQueue) d;
	            try {
	                // A failure here is only logged at INFO and does not reach the caller.
	                destination.setTargetClient(1); // JMS (1) == false
	            } catch (JMSException e) {
	                logger.log(Level.INFO, "Invalid Property specified -  JMSC.MQJMS_CLIENT_NONJMS_MQ", e);
	            }        
	        }
        }
    }
    
    /**
     * Get an IBM MQ Destination
     * 
     * @param qMgr - the qmn
     * @param queue - the queue name
     * @return the destination
     */
	public static Destination getMQDestination (String qMgr, String queue) throws JMSException {
		
		// Stays null whenever queue is null, whatever qMgr holds.
		Destination d = null;
		
		if (qMgr != null) {
			if (queue != null) {
				d = new MQQueue(qMgr, queue);
			}
		} else {
			if (queue != null) {
				// Without a queue manager name, only the queue name is given to MQQueue.
				d = new MQQueue(queue);
			}
		}
		
		return d;
	}

}

package com.zendanix.jms.utils;

import com.ibm.mq.MQException;

import javax.jms.JMSException;

import org.apache.log4j.Logger;

/**
 * Utils for working with MQ exceptions
 * 
 *
 */
public class ExceptionUtils {
	
	 /** The logger for this class */
	private static final Logger logger = Logger.getLogger(ExceptionUtils.class.getName());
    
    /**
     * Get the message of the exception linked to the JMSException
     * 
     * @param jmsException - the exception
     * @return the linked exception message, or null if there is none
     */
    public static String getLinkedExceptionMessage(JMSException jmsException) {
    	
    	if (jmsException != null) {
    		if (jmsException.getLinkedException() != null) {    			
    			// Returns the linked exception's message, not the JMSException's own, and may
    			// itself be null.
    			return jmsException.getLinkedException().getMessage();
    		} else {
    			return null;
    		}
    	} else {
    		return null;
    	}
    	
    } 
    
    /**
     * This will get the linked code
     * 
     * @param jmsException - jmsException
     * @return String - always an empty string
     */
    public static String getLinkedCode(JMSException jmsException) {
    	
    	// The argument is never read, so every call returns the same value.
    	return "";
    	
    }
    
    /**
     * This will get the MQ reason code as an integer value
     * 
     * @param jmsException - the jmsException
     * @return int - the integer value of the MQ reason code
     */
    public static int getLinkedExceptionCode(JMSException jmsException) {
    	
    	// Stays 0 for a null exception, a missing linked exception, or a linked exception that is
    	// not an MQException.
    	int reasonCode = 0;
    	if (jmsException == null) {
    		return reasonCode;
    	}
    	
    	Exception linkedException = jmsException.getLinkedException();
    	if (linkedException != null) {
    		// A class whose name contains "MQException" but that is not an MQException subclass
    		// also leaves the code at 0.
    		if(linkedException.getClass().getName().indexOf("MQException") != -1) {
    			if (linkedException instanceof MQException) {
    				MQException mqex = (MQException)linkedException;
    				reasonCode = mqex.reasonCode;
    			}
    		}
    	}
    	
    	return reasonCode;
    }
    
    /**
     * Is the MQ Queue in use
     * 
     * @param jmsException - the jmsException
     * @return boolean - is the queue in use
     */
    public static boolean isMQQueueInUse(JMSException jmsException) {
    	
		// A code of 0 never matches MQRC_OBJECT_IN_USE, so an exception without an MQ link gives
		// false.
		int reasonCode = getLinkedExceptionCode(jmsException);

		return (reasonCode == MQException.MQRC_OBJECT_IN_USE);
		
	}

    /**
     * Is the MQ Queue Full Reason Code present in the MQException
     * 
     * @param reasonCode - the reason code
     * @return boolean - is the queue full
     */
    public static boolean isMQQueueFullReasonCode(int reasonCode) {
		// This and the two checks below take a code already extracted, for example by
		// getLinkedExceptionCode.
		return (reasonCode == MQException.MQRC_Q_FULL);
    }
    
    /**
     * Is the MQ Queue Put Disabled Reason Code present in the MQException
     * 
     * @param reasonCode - the reason code
     * @return boolean - is the put disabled for queue
     */
    public static boolean isMQQueuePutDisabledReasonCode(int reasonCode) {
    	
		return (reasonCode == MQException.MQRC_PUT_INHIBITED);
    }

    /**
     * Is the MQ Queue Get Disabled Reason Code present in the MQException
     * 
     * @param reasonCode - the reason code
     * @return boolean - is the get disabled for queue
     */
	public static boolean isMQQueueGetDisabledReasonCode(int reasonCode) {
				
		return (reasonCode == MQException.MQRC_GET_INHIBITED);
    }
	
}

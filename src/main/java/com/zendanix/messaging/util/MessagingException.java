/*
 * Defines the checked exception used for messaging failures, which carries a numeric error code
 * and a Severity next to the usual message and cause. Both are set by the constructors and there
 * are no setters, so they stay fixed once the exception is built. getUniqueId joins the fixed
 * application prefix, the error code and the severity mnemonic into one identifier string. The int
 * constants are the error codes callers pass in, grouped by their C_ or S_ prefix and by numeric
 * range, and each constant has a distinct value.
 */
package com.zendanix.messaging.util;

/** 
 *  Wrapper class for exceptions in MOM. All internal exceptions are wrapped
 *  under this and have an associated error code and severity. External (runtime) 
 *  detectable exceptions are not considered. 
 *  Applications can use MessagingException as a generic exception but will need to handle
 *  errors in the order of the errorcodes defined here. This will require propagating
 *  the list of codes to the application domain.
 */
public class MessagingException extends Exception 
{

    /**
     * Fixed so that serialized instances stay readable after the class is recompiled; changing it
     * makes older serialized exceptions fail to deserialize.
     */
    private static final long serialVersionUID = -3535258151444926494L;
    /**
     * First part of every string returned by getUniqueId.
     */
    private static final String applicationCode = "MOM";
    /**
     * Read by getUniqueId through getMnemonic, so it must be non-null when that method is called.
     */
    private Severity severity;
    private int errorCode;

    /** 
     *  enumerated type of severity
     */
    public static enum Severity
    {
        /**
         * Declaration order fixes ordinal() and compareTo(), from CRITICAL at 0 to DEBUG at 4, so
         * reordering these constants changes any comparison that relies on it.
         */
        CRITICAL,
        MODERATE,
        MINOR,
        WARNING,
        DEBUG;  

        /**
         * MODERATE and MINOR get two letters because both start with M; DEBUG has no case of its
         * own and falls to the default branch.
         */
        String getMnemonic() 
        {
            switch(this) {
            case CRITICAL :
                return "C";
            case MODERATE:
                return "MO";
            case MINOR:
                return "MI";
            case WARNING:
                return "W";
            default:
                return "D";
            }
        }
    }  

    /** 
     *  This may need to be moved to a transformation layer if requirements from
     *  the infrastructure layer (MW or otherwise) differ.
     */

    public static final int C_RESOURCE_NOT_ACCESSIBLE                        = 4020;
    /**
     * These are public static final int constants, so the compiler inlines their values into
     * calling classes, and changing a number needs those classes to be recompiled. The C_ codes
     * sit in the 4xxx range.
     */
    public static final int C_SERVICE_NOT_DEFINED                            = 4500;
    public static final int C_XML_FILE_NOT_ACCESSIBLE                        = 4505;
    public static final int C_XML_PROBLEM_WRITING_UPDATES                    = 4510;
    public static final int C_XML_INCONSISTENT_DATA                          = 4515;
    public static final int C_XML_PARSING_FAILED                             = 4520;    
    public static final int C_XML_VALIDATION_FAILED                          = 4525;
    public static final int C_XML_INTERNAL_PARSE_ERROR                       = 4530;
    public static final int C_ILLEGAL_CONFIGURATOR                           = 4535;    
    public static final int C_DUPLICATE_SERVICE_NAMES                        = 4540;    
    public static final int C_ILLEGAL_CONFIGURATOR_CONFIGURATION             = 4545;
    public static final int C_ILLEGAL_ENTERPRISE_LOGGING_CONFIGURATION       = 4550;

    /**
     * The S_ codes are split into a 2xxx block, a single 3xxx code and a 1xxx block, with gaps
     * between values.
     */
    public static final int S_INVALID_SERVICE_DETAILS                        = 2000;
    public static final int S_SERVICE_ALREADY_REGISTERED                     = 2005;
    public static final int S_SERVICE_NOT_REGISTERED                         = 2010;
    public static final int S_INVALID_BINDING_CONTEXT                        = 2015;
    public static final int S_INVALID_DESTINATION                            = 2020;
    public static final int S_RQ_RS_QUEUES_NOT_EQUAL                         = 2022;
    public static final int S_CONNECTION_FAILED                              = 2025;
    public static final int S_CONNECTION_SUCCEEDED                           = 2026;
    public static final int S_CONNECTION_STATUS_ALLDOWN                      = 2027;
    public static final int S_CONNECTION_STATUS_SOMEDOWN                     = 2028;
    public static final int S_CONNECTION_STATUS_ALLUP                        = 2029;
    public static final int S_CONNECTION_STATUS_GENERIC                      = 2030;
    public static final int S_DEADLOCK_DETECTED                              = 2031;
    public static final int S_INVALID_TRANSFORMER                            = 2050;
    public static final int S_EMPTY_RTCONTEXT                                = 2075;
    public static final int S_CONSUMER_CLOSE_FAILED                          = 2100;
    public static final int S_CONSUMER_CREATION_FAILED                       = 2110;
    public static final int S_CONSUMER_RECOVER_FAILED                        = 2111;
    public static final int S_PRODUCER_POOL_CREATION_FAILED                  = 2115;
    public static final int S_SESSION_CREATION_FAILED                        = 2120;    
    public static final int S_SERVICE_CREATION_FAILED                        = 2122;
    public static final int S_LISTENER_STOP_FAILED                           = 2135;
    public static final int S_METHOD_INVOCATION_FAILED                       = 2180;
    public static final int S_SVCMGR_CLOSE_FAILED                            = 2190;
    public static final int S_SVCMGR_CREATION_FAILED                         = 2200;


    /**
     * The only code in the 3xxx range.
     */
    public static final int S_UNSUPPORTED_ENCODING                           = 3005;


    /**
     * The 1xxx block runs from 1030 to 1190, with several adjacent values such as 1040 to 1044 and
     * 1114 to 1117.
     */
    public static final int S_CONTEXT_NOT_INITIALIZED                        = 1030;
    public static final int S_CONTEXTID_NOT_PRESENT   		    	     = 1031;
    public static final int S_TEMP_QUEUE_CREATION_FAILED                     = 1035;
    public static final int S_SEND_FAILED_AFTER_RETRY      		     = 1040;
    public static final int S_SEND_FAILED_QUEUE_FULL     		    	     = 1041;	
    public static final int S_SEND_FAILED_PUT_INHIBIT        		     = 1042;
    public static final int S_SEND_FAILED        		    		     = 1043;
    public static final int S_RECEIVE_FAILED_GET_INHIBIT                     = 1044;
    public static final int S_JNDI_LOOKUP_FAILED    		    	     = 1050;
    public static final int S_RQ_TIMED_OUT    		    	    	     = 1055;
    public static final int S_RECEIVE_TIMED_OUT       		    	     = 1060;
    public static final int S_RECEIVE_FAILED        		    	     = 1065;
    public static final int S_TASK_SUBMISSION_FAILED        	    	     = 1070;
    public static final int S_RECEIVE_POOL_OVER_THRESHOLD            	     = 1071;
    public static final int S_SEND_POOL_OVER_THRESHOLD            	   	     = 1072;
    public static final int S_CONSUMER_THREADPOOL_SHUTDOWN_FAILED       	 = 1080;
    public static final int S_PRODUCER_THREADPOOL_SHUTDOWN_FAILED       	 = 1085;
    public static final int S_CONSUMERS_NOT_AVAILABLE     		    	     = 1090;
    public static final int S_PRODUCERS_NOT_AVAILABLE     		    	     = 1095;
    public static final int S_REPLYTO_MISSING           		    	     = 1105;
    public static final int S_PRODUCER_POOL_EMPTY        		    	     = 1114;
    public static final int S_PRODUCER_CREATION_FAILED                       = 1115;
    public static final int S_PRODUCER_CLOSING                               = 1116;
    public static final int S_PRODUCER_CLOSE_FAILED                          = 1117;
    public static final int S_INVALID_OPERATION                              = 1125;
    public static final int S_OPERATION_NOT_SUPPORTED                        = 1127;
    public static final int S_LISTENER_START_FAILED                          = 1130;
    public static final int S_DESTINATION_IN_USE                             = 1131;
    public static final int S_SESSION_LOCK_ACQ_FAILED                        = 1140;
    public static final int S_INVALID_RPPC_MESSAGE                           = 1147;
    public static final int S_TRANSFORMATION_FAILED                          = 1148;
    public static final int S_LISTENER_NOT_SET                               = 1150;
    public static final int S_INVALID_LISTENER                               = 1155;
    public static final int S_INVALID_ALERT_LISTENER                         = 1156;
    public static final int S_INVALID_METHOD_CALL                            = 1170;
    public static final int S_UNABLE_TO_ACKNOWLEDGE                          = 1190;

    /**
     *  Constructor to create custom messaging exceptions
     *  @param errCode the error code 
     *  @param severity Severity 
     *  @param message description  
     */   
    public MessagingException(int errCode, Severity severity, String message) {
        // The error code is not checked against the constants above, so any int is accepted.
        super(message);
        this.errorCode = errCode;
        this.severity = severity;
    }
    
    /**
     *  Constructor to create custom messaging exceptions
     *  @param errCode the error code 
     *  @param severity Severity 
     *  @param message description 
     */ 
    public MessagingException(int errCode, Severity severity, String message, Throwable cause) {
        // Same as the three-argument form, but keeps the cause for getCause() and for stack
        // traces.
        super(message, cause);
        this.errorCode = errCode;
        this.severity = severity;
    }


    /**
     *  Returns a unique id for this exception
     */
    public String getUniqueId() {
        // For example, code 2025 with CRITICAL gives "MOM2025C " and code 1043 with MINOR gives
        // "MOM1043MI "; the trailing space is part of the result.
        return applicationCode + errorCode + severity.getMnemonic() + " ";
    }
    
    /**
     *  Returns the error code for this exception
     */
    public int getErrorCode() {
		// Returns the value given to the constructor, with no mapping applied.
		return errorCode;
	}
}

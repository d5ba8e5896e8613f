package com.zendanix.messaging.config;

import java.util.concurrent.TimeUnit;

/**
 * MOM System Configuration Parameter Default Constants
 */
public class MOMDefaults {
    // Default Client MOM Parameter Values
    public static final int DEFAULT_MAP_CAPACITY = 10;
     
    public static final long DEFAULT_INITIAL_DELAY = 0;
    
    public static final long DEFAULT_REFRESH_INTERVAL = 300000;
    
    /**
     * This default (10) is separate from RECONNECT_INTERVAL (60000) below. The two do not share a
     * value.
     */
    public static final long DEFAULT_RECONNECT_INTERVAL = 10;
    
	public static final TimeUnit DEFAULT_TIMEUNIT = TimeUnit.MILLISECONDS;
	    
    /**
     * Integer.MAX_VALUE is the largest int. An int counter incremented once past it wraps to
     * Integer.MIN_VALUE.
     */
    public static final int DEFAULT_RECONNECT_ATTEMPTS = Integer.MAX_VALUE;
    
    public static final int DEFAULT_SERVICE_SEND_RETRY_COUNT = 0;
    
    /**
     * This value is in seconds, unlike DEFAULT_TIMEUNIT, which is milliseconds.
     */
    public static final long DEFAULT_SERVICE_SEND_RETRY_INTERVAL = 1; // seconds    
    
    public static final long DEFAULT_SEND_TIME = 10000; // 10 Seconds
    
    public static final String MOM_CORRELATION_ID = "MOM_MSG_ID"; 
    
    public static final String DEFAULT_END_POINT = "MOM";
    
    /**
     * This is a String, not a boolean. Boolean.parseBoolean yields true only for "true" in any
     * letter case.
     */
    public static final String DEFAULT_MESSAGE_EXPIRATION = "true";
    
    public static final int DEFAULT_CONSUMER_MIN_THREADS = 3;
    
    public static final int DEFAULT_CONSUMER_MAX_THREADS = 15;
    
    public static final int DEFAULT_PRODUCER_MIN_THREADS = 3;
    
    public static final int DEFAULT_PRODUCER_MAX_THREADS = 50;
    
    public static final double DEFAULT_THREADS_THRESHOLD = 0.9;
    
    public static final long DEFAULT_TIME_TO_LIVE = 1800000;
    
    public static final boolean DEFAULT_TRANSACTED = false;
    
    public static final boolean DEFAULT_SUPPORT_JMS_PROPERTIES = false;
    
    public static final boolean DEFAULT_NOLOCAL = false;
    
    public static final int DEFAULT_PRIORITY = 4;
    
    public static final int DEFAULT_MAX_MESSAGES = 10; 
    
    /**
     * Several fields here share their names with key strings in MOMConstants: RECONNECT_*,
     * CONNECT_PING_*, MAX_SESSION_WAIT_TIME and MAX_SEND_WAIT_TIME. Qualify them with the class
     * name, because static imports of both give an ambiguous reference. 60000 ms is 1 minute.
     */
    public final static long RECONNECT_INITIAL_DELAY = 60000;          // Initial Delay (in ms.) for the first Reconnect
    
    public final static long RECONNECT_INTERVAL = 60000;               // Time (in ms.) for the next Reconnects

    /**
     * 120000 ms is 2 minutes.
     */
    public final static long CONNECT_PING_INITIAL_DELAY = 120000;      // Initial Delay  (in ms.) for the first Ping
    
    /**
     * 600000 ms is 10 minutes.
     */
    public final static long CONNECT_PING_INTERVAL = 600000;           // Time  (in ms.) for the next Pings after success

    public final static long CONNECT_PING_TIMEOUT = 120000;            // Ping timeout  (in ms.)

    public final static long CONNECT_PING_MAXTHREADS = 8;              // Max number of ping threads    
    
    public static final String DEFAULT_CONNECT_PING_DISABLE = "false";
    
    public static final String DEFAULT_DETECT_DEADLOCKS = "true";
    
    public static final long MAX_SESSION_WAIT_TIME = 5000;

    public static final long DEFAULT_THREAD_KEEPALIVE = 3600000; // 1 Hour
    
    public static final long DEFAULT_MAX_CONNECT_WAIT_TIME = 60000;
    
    public static final int DEFAULT_ASF_SESSION_COUNT = 10;
    
    public static final long MAX_SEND_WAIT_TIME = 180000; // 3 minutes
    
    public static final long DEFAULT_POOL_ALERT_INTERVAL = 60000; // 1 minute
      
    public static final String DEFAULT_ENABLE_STATISTICS = "false";   
    
    public static final String DEFAULT_APP_CONFIG_FILE = "middleware.properties";    
    
    public static final boolean DEFAULT_PRODUCER_POOLED = true;

	public static final boolean DEFAULT_USE_ASYNC_MAP = true;
    
    public static final MOMConstants.LoadBalancerType DEFAULT_LOAD_BALANCER_TYPE = MOMConstants.LoadBalancerType.ROUNDROBIN;

    public static final boolean DEFAULT_ASF_MODEL = false;
    
    public static final int DEFAULT_PRODUCER_POOL_SIZE = 5;  // Producer cache size for each infra-service   
   
    /**
     * The key-string field with this same name lives in MOMConstants.
     */
    public static final int DEFAULT_ALERT_POOL_MIN_SIZE = 0;
    
    public static final int DEFAULT_ALERT_POOL_MAX_SIZE = 10;
    
    public static final int DEFAULT_ALERT_POOL_QUEUE_SIZE = 0;
    
    public static final String DEFAULT_ALERT_POOL_ALLOW_TIMEOUT = "false";
    
    public static final long DEFAULT_ALERT_POOL_KEEPALIVE = 1000;
       
    public static final int DEFAULT_COMPRESSION_THRESHOLD = 0; // 0 means compression is always turn on

    public static final MOMConstants.CompressionThresholdUnit DEFAULT_COMPRESSION_THRESHOLD_UNIT = MOMConstants.CompressionThresholdUnit.BYTES;

    public static final boolean DEFAULT_USE_REPLY_TO = false;
	
	public static final boolean DEFAULT_MULTI_REPLY = false;
	
	public static final int DEFAULT_MOM_RECV_TIMEOUT = -1;
	
	public static final boolean DEFAULT_MOM_ENABLE_EXCEPTION_UNMARSHALLING = false; 
	
	public static final boolean DEFAULT_RPPC_CONVERT_TO_EBCDIC = false; 
	
	public static final int DEFAULT_COUNTING_LB_THRESHOLD = 25;
    
    public static final int DEFAULT_COUNTING_LB_SORTING_FACTOR = 10;	
    
    public static final long DEFAULT_COUNTERS_RESET_STEP = 300000; // 5 minutes
    
    public static final long DEFAULT_COUNTING_LB_SORTER_INTERVAL = 30000; // 30 seconds
    
    public static final Boolean DEFAULT_AT_LEAST_ONE_INFRASTRUCTURE_AVAILABLE_AT_STARTUP = true;
    
    public static final long DEFAULT_ON_GET_INHIBIT_SLEEP_TIME = 10000; // 10 seconds
    
    /**
     * These are boxed Long values. == between two Long objects compares references, so use
     * equals() or unbox first.
     */
    public static final Long DEFAULT_DISPATCH_RETRIES_COUNT = 10L; // 10 retries
    
    public static final Long DEFAULT_DISPATCH_TIMEOUT_MILLIS = 5000L; // 5 seconds
    
    public static final Boolean DEFAULT_ALERT_POOL_CALLER_FALLBACK= false; 
    
    /**
     * Long.MAX_VALUE is the largest long. A counter incremented past it wraps to Long.MIN_VALUE.
     */
    public static final long DEFAULT_COUNTING_LB_RECYCLE_THRESHOLD = Long.MAX_VALUE;
    
    public static final long DEFAULT_CONNECTION_MANAGER_POOL_CLOSING_WAIT_TIME = 100L; // 100 milliseconds
    
    /**
     * Total wait is retries times wait time: 600 × 100 ms = 60000 ms, or 1 minute. Changing either
     * default changes the total.
     */
    public static final int DEFAULT_CONNECTION_MANAGER_POOL_CLOSING_RETRIES = 600; // default of 1 minute
    
    public static final int DEFAULT_CONNECTION_MANAGER_POOL_THREADS_CORE = 0;
    
    public static final int DEFAULT_CONNECTION_MANAGER_POOL_THREADS_MAX = 8;
    
    public static final int DEFAULT_CONNECTION_MANAGER_POOL_KEEP_ALIVE_SECONDS = 0;
    
    public static final boolean DEFAULT_CONCURRENT_LISTENER_STOPPING = false;
      
    public static final long DEFAULT_LISTENER_STOPPING_WAIT_TIME = 15000; // 15 seconds
    
    public static final TimeUnit DEFAULT_LISTENER_STOPPING_WAIT_TIME_UNIT = TimeUnit.MILLISECONDS;    
    
    /*
     * ENTERPRISE_METRICS_CLASS by default is initialized with "com.zendanix.messaging.logging.ICEMetricsCollector".
     * If you have your own "Metrics" implementation you will be able to replace it 
     * specifying the full class name here (see ICEMetricsCollector as a base implementation example)
     */
    public static final String DEFAULT_ENTERPRISE_METRICS_CLASS = "com.zendanix.messaging.logging.ICEMetricsCollector";    
    
    /*
     * ENTERPRISE_EVENTS_CLASS by default is initialized with "com.zendanix.messaging.logging.ICEApplicationLogger".
     * If you have your own "ApplicationLogger" implementation you will be able to replace it 
     * specifying the full class name here (see ICEApplicationLogger as a base implementation example)
     */    
    public static final String DEFAULT_ENTERPRISE_EVENTS_CLASS = "com.zendanix.messaging.logging.ICEApplicationLogger";    
}

package com.zendanix.messaging.config;

/**
 * Constants classes used by the MOM.
 */
public class MOMConstants {
    
	/**
     * <p>Parameter to set the properties file name for the following configurators:</p>
     * <ul>
     * 	<li>{@link UnmarshallingConfigurator}</li>
     * 	<li>{@link InfrastructureConfigurator}</li>
     * 	<li>{@link ServiceConfigurator}</li>
     * </ul>
     */
    public static final String MOM_CONFIG_MULTIFILE_FILES = "mom.config.multifile.files";
    
    /**
     * Property variable definition to be passed to a transport.
     * Accepts a Properties instance as value.
     */
    public static final String MOM_PROPERTIES = "properties";    
    
    /**
     * Comma or white space separated list of the configuration entry names
     * that should be skipped from evaluation as system properties 
     */
    public static final String MOM_CONFIG_OMMIT_SYSTEM_PROPERTIES = "mom.config.ommit_system_properties";
	
    public static final String MOM_LISTENER_STOPPING = "listenerStopping";

    
    public final static int STOPPING_POOL_KEEP_ALIVE_TIME = 60000;
                
    /**
     * Message operation types
     */
    public static final byte SEND = 1;
    public static final byte RECEIVE = 2;
    
    /**
     * System Service String Constants
     */
    public static final String MOM_HOST = "host";

    public static final String MOM_PORT = "port";

    public static final String MOM_CHANNEL = "channel";

    public static final String MOM_CONTEXT_FACTORY = "contextFactory";
    
    public static final String MOM_CONNECTION_FACTORY = "connectionFactory";
	
	public static final String MOM_CONNECTION_TYPE = "connectionType";
    
    public static final String MOM_PKGPREFIXES = "pkgPrefixes";

    /**
     * Keys in this group are short camelCase names without the 'mom.' prefix. The dotted keys
     * further down are a separate set, so a value under one form is not read under the other.
     */
    public static final String MOM_RECONNECT_ATTEMPTS = "reconnectAttempts";

    /**
     * This is a different key from RECONNECT_INTERVAL further down, whose value is
     * 'mom.connection.reconnectTask.retryInterval'. Both field names end in RECONNECT_INTERVAL, so
     * check the prefix before choosing one.
     */
    public static final String MOM_RECONNECT_INTERVAL = "reconnectInterval";

    public static final String MOM_RECONNECT_TIMEUNIT = "reconnectIntervalTimeUnit";	
    
    /**
     * This key puts its unit in its name. MOM_RECV_TIMEOUT and MOM_MESSAGE_TTL instead have
     * separate unit keys.
     */
    public static final String MOM_ON_GET_INHIBIT_SLEEP_TIME_MILLIS = "onGetInhibitSleepTimeMillis";	    
    
    public static final String MOM_USER = "connUser";
    
    public static final String MOM_PASSWORD = "connPassword";
    
    public static final String MOM_DESTINATION = "destination";
    
    public static final String MOM_INFRASTRUCTURES = "infrastructures";
    
    public static final String MOM_INFRASTRUCTURE = "infrastructure";
    
    public static final String MOM_SERVICE_DEFINITIONS = "serviceDefinitions";
    
    public static final String MOM_SEND_TRANSFORMATION_TYPE = "sendTransformation";
    
    public static final String MOM_RECEIVE_TRANSFORMATION_TYPE = "receiveTransformation";

    /**
     * Key strings are case-sensitive. 'recvTimeOut' and 'enableExceptionUnMarshalling' must match
     * exactly, including the capital O and M.
     */
    public static final String MOM_RECV_TIMEOUT = "recvTimeOut";	
	
    public static final String MOM_RECV_TIMEOUT_UNIT = "recvTimeOutTimeUnit";	    
    
    public static final String MOM_ENABLE_EXCEPTION_UNMARSHALLING = "enableExceptionUnMarshalling";
    
    public static final String MOM_ONEWAY = "oneway";
    
    public static final String MOM_USE_ASYNC_MAP = "useAsyncMessageMap";
    
    public static final String MOM_REQUEST = "request";
    
    public static final String MOM_REPLY = "reply";
    
    public static final String MOM_NON_JMS_CLIENT = "nonJMSClient";
	
	public static final String MOM_MULTI_REPLY = "multiReply";
    
    public static final String MOM_MIN_THREADS = "minThreads";
    
    public static final String MOM_MAX_THREADS = "maxThreads";
    
    public static final String MOM_MESSAGE_TTL = "timeToLive";
	
	public static final String MOM_MESSAGE_TTL_UNIT = "timeToLiveTimeUnit";
    
    public static final String MOM_SESSION_TRANSACTED = "transacted";
    
    public static final String MOM_SUPPORT_JMS_PROPERTIES = "supportJMSProperties";
    
    /**
     * This short key and the dotted 'mom.startup.infrastructures.at_least_one_available' key below
     * are different strings. Setting one never sets the other.
     */
    public static final String AT_LEAST_ONE_INFRASTRUCTURE_AVAILABLE_AT_STARTUP_PER_SERVICE =
        "atLeastOneInfrastructureAvailable";
    
    public static final String MOM_NOLOCAL = "noLocal";
    
    public static final String MOM_MESSAGE_PRIORITY = "priority";
    
    public static final String MOM_SESSION_ACKMODE = "ackMode";
    
    public static final String MOM_SESSION_CUSTOM_ACKMODE = "customAckModeValue";
    
    public static final String MOM_MESSAGE_DELIVERY_MODE = "deliveryMode";
    
    public static final String MOM_MESSAGE_RETRY_ATTEMPTS = "msgRetryAttempts";

    public static final String MOM_MESSAGE_RETRY_INTERVAL = "msgRetryInterval";

    public static final String MOM_MESSAGE_RETRY_INTERVAL_TIMEUNIT = "msgRetryIntervalTimeUnit";	
    
    public static final String MOM_MESSAGE_SELECTOR = "selector";
    
    public static final String MOM_CONSUMER_ASF = "ASF";
    
    public static final String MOM_PRODUCER_POOLED = "producerPooled";
    
    public static final String MOM_USE_REPLY_TO = "useReplyTo";
	
	public static final String MOM_BATCH_REPLY = "batchReply";
    
    public static final String MOM_PRODUCER_POOL_SIZE = "producerPoolSize";
    
    public static final String MOM_BROKER_PUB_QUEUE = "brokerPubQueue";
    
    public static final String MOM_BROKER_SUB_QUEUE = "brokerSubQueue";
    
    public static final String MOM_FAILOVER_TYPE = "failoverType";
    
    public static final String MOM_LOADBALANCER_TYPE = "loadBalancerType";
    
    public static final String MOM_COUNTING_LB_THRESHOLD = "countingLBThreshold";
    
    public static final String MOM_COUNTING_LB_SORTING_FACTOR = "countingLBSortingFactor";
    
    public static final String MOM_COUNTERS_RESET_STEP = "countersResetStep";

    public static final String MOM_DISPATCH_POLICY = "dispatchPolicy";
    
    public static final String MOM_DISPATCH_TIMEOUT_MILLIS = "dispatchTimeoutMillis";

    public static final String MOM_DISPATCH_RETRIES_COUNT = "dispatchRetriesCount";
    
    public static final String MOM_RPPC_APPLID = "RPPCApplID";
    
    public static final String MOM_RPPC_SUBSYSTEM_USER = "RPPCSubSystemUser";
    
    public static final String MOM_RPPC_SUBSYSTEM_DEST = "RPPCSubSystemDest";
    
    public static final String MOM_RPPC_CLIENT_HOST_NAME = "RPPCClientHostName";
    
    public static final String MOM_RPPC_CARRIER_CODE = "RPPCCarrierCode";
    
    public static final String MOM_RPPC_CITY_CODE = "RPPCCityCode";
    
    public static final String MOM_RPPC_CONVERT_TO_EBCDIC = "RPPCEbcdicConversion";
    
	public enum Role{CONSUMER, PROVIDER};
	
	public enum DispatchPolicy{BLOCK, SKIP};
	
	/**
	 * Codes 1 to 3 equal the JMS Session constants AUTO_ACKNOWLEDGE, CLIENT_ACKNOWLEDGE and
	 * DUPS_OK_ACKNOWLEDGE. VENDOR_SPECIFIC uses -1, which is outside that range.
	 */
	public enum SessionAckType {
		AUTO_ACKNOWLEDGE(1),
		CLIENT_ACKNOWLEDGE(2),
		DUPS_OK_ACKNOWLEDGE(3),
		VENDOR_SPECIFIC(-1);
		
		/**
		 * This field is not final, because setValue replaces it after construction.
		 */
		private int ackMode;
		
		SessionAckType(int ackMode) {
			this.ackMode = ackMode;
		}
		
		/**
		 * Each enum constant is one shared instance. Calling this changes value() for every user
		 * of that constant in the JVM, and the constructor's code is not restored afterwards.
		 */
		public void setValue(int ackMode) {
			this.ackMode = ackMode;
		}
		
		public int value() {
			return ackMode;
		}
	}
	
	/**
	 * Transformation flags; values are distinct bits.
	 */
	public enum TransformationType {
		/**
		 * A combination is the OR of the values: BYTES|COMPRESS is 3 and COMPRESS|TEXT is 18. Test
		 * for one flag with (mask & COMPRESS.value()) != 0. A new constant needs the next unused
		 * power of two, which is 32.
		 */
		BYTES(1),
		COMPRESS(2),
		RPPC(4),
		ATH(8),
		TEXT(16);
		
		private int transformation;
		
		TransformationType(int transformation) {
			this.transformation = transformation;
		}
		
		public int value() {
			return transformation;
		}
	}
	
	/**
	 * Constants are declared from smallest to largest unit. ordinal() follows declaration order,
	 * so inserting a constant shifts the ordinals after it.
	 */
	public enum CompressionThresholdUnit {
		BYTES, KILOBYTES, MEGABYTES, GIGABYTES
	}
	
	/**
	 * 1 and 2 equal the JMS DeliveryMode constants NON_PERSISTENT and PERSISTENT.
	 */
	public enum DeliveryModeType {
		NON_PERSISTENT(1),
		PERSISTENT(2);
		
		private int deliveryMode;
		
		DeliveryModeType(int deliveryMode) {
			this.deliveryMode = deliveryMode;
		}
		
		public int value() {
			return deliveryMode;
		}
	}
	
	public enum ConnectionType {
		JNDI(0),
		LEGACY(2),
		WMQ_QUEUE(2),
		WMQ_TOPIC(3),
		ACTMQ_QUEUE(4),
		ACTMQ_TOPIC(5),
		TIBCO_QUEUE(6),
		TIBCO_TOPIC(7);
		
		private int connectionType;
		
		ConnectionType(int connectionType) {
			this.connectionType = connectionType;
		}
		
		public int value() {
			return connectionType;
		}
	}
	
	public enum FailoverType {
		NONE(0),
		PRIMARY(1),
		SECONDARY(2);
		
		private int failoverType;
		
		FailoverType(int failoverType) {
			this.failoverType = failoverType;
		}
		
		public int value() {
			return failoverType;
		}
	}
	
	/**
	 * Each code currently equals its constant's ordinal. value() returns the stored code, so
	 * reordering the declarations changes ordinal() but not value().
	 */
	public enum LoadBalancerType {
		ROUNDROBIN(0),
		FAILOVER(1),
		CONTEXT_ROUNDROBIN(2),
		USE_REPLY_TO(3),
		COUNTING(4),
		CONTEXT_FAILOVER(5);
		
		private int loadBalancerType;
		
		LoadBalancerType(int loadBalancerType) {
			this.loadBalancerType = loadBalancerType;
		}
		
		public int value() {
			return loadBalancerType;
		}
	}
	
    /**
     * MOM System Property Constants 
     */
    /**
     * The path to the resource directory prepended to the both application and system property files
     */
    public static final String CONFIG_DIR = "mom.config.dir";    

    /**
     * The property that defines the time to refresh the config file.
     */
    public static final String CONFIG_REFRESH_INTERVAL = "config.refresh_interval";
    
    /**
     * Primary configuration file name ("middleware.properties" by default)
     */
    public static final String APP_CONFIG_FILE = "mom.config.property.file";
    
    /**
     * Optional secondary configuration file name
     */
    public static final String APP_SECONDARY_CONFIG_FILE = "mom.config.secondary.property.file";
    
    /**
     * XML configuration file name. It can be configured in middleware.properties.
     */
    public final static String CONFIG_XML_FILE = "mom.config.xml.file";          
    
    /**
     * List of Configurator classes as a colon-delimited string.
     */
    public static final String CONFIG_CONFIGURATORS = "mom.config.configurators";
    
	public static final String DISABLE_METRICS = "mom.metrics.disable";
	
	/*
	 * This property allows to disable metrics closing in ICEMessageTimer 
	 */
	public static final String DISABLE_METRICS_CLOSING = "mom.metrics.closing.disable";	
	
	public static final String METRICS_REPORTING_GROUP = "mom.metrics.group";

	public static final String DISABLE_DISCRETE_EVENT = "mom.discreteevents.disable";
	
	/*
	 * This property allows to disable DiscreteEvent closing in ICEMessageTimer 
	 */
	public static final String DISABLE_DISCRETE_EVENT_CLOSING = "mom.discreteevents.closing.disable";	
	
	/*
     * These properties allow to analyze and customize Enterprise basic classes
     */
    public enum EnterpriseLogging {
        ESSM_API, EI_API, CUSTOM
    }       
    
    /**
     * The value is a fully qualified class name. When unset, the default is
     * MOMDefaults.DEFAULT_ENTERPRISE_METRICS_CLASS.
     */
    public static final String ENTERPRISE_METRICS_CLASS = "mom.enterpriselogging.metrics.class";    
    /**
     * The value is a fully qualified class name. When unset, the default is
     * MOMDefaults.DEFAULT_ENTERPRISE_EVENTS_CLASS.
     */
    public static final String ENTERPRISE_EVENTS_CLASS = "mom.enterpriselogging.events.class";   
    
    public static final String ERROR_CODE = "errorCode";
    
    /**
     * This parameter is a boolean that is read from both the primary and secondary configuration files. If enabled, a
     * thread pool is created if needed to purge expired entries from the async map.
     */
    public static final String ENABLE_MESSAGE_EXPIRATION = "mom.message.asyncCorrelation.enable";
        
    /**
     * The property that defines the time before the initial attempt
     * to reconnect to the broker.
     */    
    public static final String RECONNECT_INITIAL_DELAY = "mom.connection.reconnectTask.initialDelay";
       
    /**
     * The property that defines the time between retries
     */     
    public static final String RECONNECT_INTERVAL = "mom.connection.reconnectTask.retryInterval";
        
    /**
     * The property that defines the time before the first Ping is sent
     * to the broker.
     */     
    public static final String CONNECT_PING_INITIAL_DELAY = "mom.connection.pingTask.initialDelay";
    
    /**
     * The property that defines the time between Pings
     */         
    public static final String CONNECT_PING_INTERVAL = "mom.connection.pingTask.pingInterval";
            
    /**
     * The property that defines the ping timeout.
     */     
    public static final String CONNECT_PING_TIMEOUT = "mom.connection.pingTask.pingTimeout";
        
    /**
     * The property that defines the max number of Ping threads.
     */       
    public static final String CONNECT_PING_MAXTHREADS = "mom.connection.pingTask.maxThreads";
        
    /**
     * The property to disable Pings
     */        
    public static final String CONNECT_PING_DISABLE = "mom.connection.pingTask.disable";     
        
    /**
     * The property that defines the max time (in ms) to wait for a connection to the broker to be established.
     */        
    public static final String MAX_CONNECT_WAIT_TIME_IN_MILLIS = "mom.connection.maxConnectWaitTimeInMillis";
    
    /**
     * if set to true start DeadlockDetectorReporter thread
     */
    public static final String DETECT_DEADLOCKS = "mom.connection.detectDeadlocks";
    
    public static final String MOM_VERSION_ID = "MOM_VERSION_ID";
    
    public static final String RECV_POOL_ALERT_INTERVAL = "mom.receive.poolAlertInterval";
    
    public static final String RECV_POOL_ALERT_THRESHOLD = "mom.receive.poolAlertThreshold";   
    
    /**
     * The key text 'mom.session.maxLockWaitInterval' does not follow the field name.
     * MOMDefaults.MAX_SESSION_WAIT_TIME (5000) has the same field name but holds a number.
     */
    public static final String MAX_SESSION_WAIT_TIME = "mom.session.maxLockWaitInterval";
    
    /**
     * This optional parameter turns off the use of Runtime.getRuntime().addShutdownHook.
     */
    public static final String DISABLE_SHUTDOWN_HOOK = "mom.api.disableShutdownHook";
    
    /**
     * MOMDefaults has a long field with this same name, holding 180000.
     */
    public static final String MAX_SEND_WAIT_TIME = "mom.send.maxWaitTime";
    
    public static final String SEND_POOL_ALERT_INTERVAL = "mom.send.poolAlertInterval";
    
    public static final String SEND_POOL_ALERT_THRESHOLD = "mom.send.poolAlertThreshold";
    
    public static final String ENABLE_STATISTICS = "mom.enableApiStatistics";
    
    /**
     * This is a short key among the dotted ones. The threshold number only has meaning together
     * with the unit under MSG_COMPRESSION_THRESHOLD_UNIT, whose constants are those of
     * CompressionThresholdUnit.
     */
    public static final String MSG_COMPRESSION_THRESHOLD = "compressionThreshold";
    
    public static final String MSG_COMPRESSION_THRESHOLD_UNIT = "compressionThresholdUnit";
    
    /**
     * This field holds a key string. MOMDefaults.DEFAULT_ALERT_POOL_MIN_SIZE has the same name but
     * is the int 0, so a static import of both classes makes the name ambiguous.
     */
    public static final String DEFAULT_ALERT_POOL_MIN_SIZE = "mom.alert.poolMinSize";
    
    public static final String DEFAULT_ALERT_POOL_MAX_SIZE = "mom.alert.poolMaxSize";
   
    /**
     * The prefix here is 'mom.alertPool.', while the two keys above use 'mom.alert.'. The spelling
     * must match exactly.
     */
    public static final String ALERT_POOL_QUEUE_SIZE = "mom.alertPool.queueSize";
    
    public static final String ALERT_POOL_ALLOW_TIMEOUT = "mom.alertPool.allowCoreThreadTimeOut";
    
    public static final String ALERT_POOL_KEEPALIVE = "mom.alertPool.keepAliveTimeMillis";
        
    public static final String ALERT_POOL_CALLER_FALLBACK = "mom.alert.callerFallback";
    
    /**
     * This optional parameter turns off the handling of get-inhibited destinations on receive.
     */
    public static final String DISABLE_GET_INHIBIT_HANDLER = "mom.receive.disableHandleInhibit";
    
    /* 
     * Interval value (in milliseconds). 
     * Time of waiting for the specified period of time between two sorting executions.
     * Use 0 (zero) for disabling periodic sorting.
     */
    public static final String COUNTING_LB_SORTER_INTERVAL = "mom.countingLoadBalancer.sorter.interval";
    
    /**
     * This is a short key with no 'mom.' prefix, even though it is grouped with the dotted system
     * keys.
     */
    public static final String MOM_COUNTING_LB_RECYCLE_THRESHOLD = "countingLBRecycleThreshold";
    
	public static final String MOM_REPLY_TO_QMGR = "replyToQMgr";

	public static final String MOM_REPLY_TO_Q = "replyToQ";
	
	/**
     * At least one infrastructure has to be available at startup.
     * 
     * Parameter has next values:
     * 
     * 	 true false
     */
    public static final String AT_LEAST_ONE_INFRASTRUCTURE_AVAILABLE_AT_STARTUP =
            "mom.startup.infrastructures.at_least_one_available";
    
    /**
     * Flag to enable or disable the creation of the JMX Monitoring.
     */
    public static final String MOM_RTCONTEXT_JMX_ENABLED = "mom.rtcontext.jmx.enabled";
    
    /**
     * Allows to disable OSGi ServiceManager's startup
     */
    public static final String DISABLE_OSGI_SERVICE_MANAGER_START = "mom.osgi.disableServiceManagerStart"; 
    
    /**
     * The wait time in milliseconds between each check to determine if the pool
     * has shut down or not. This value is consumed by the pool closer threads
     * and should be used along with the wait retries count property to calculate
     * the total shutdown wait time.
     */
    public static final String CONNECTION_MANAGER_POOL_CLOSING_WAIT_TIME = "mom.connectionManager.poolClosing.waitTime";

    /**
     * The amount of times to check to determine if the pool is still shutting down.
     * This value is consumed by the pool closer threads and should be used along
     * with the wait time property to calculate the total shutdown wait time.
     */
    public static final String CONNECTION_MANAGER_POOL_CLOSING_RETRIES = "mom.connectionManager.poolClosing.retries";
    
    public static final String CONNECTION_MANAGER_POOL_THREADS_CORE = "mom.connectionManager.pool.threads.core";
    
    public static final String CONNECTION_MANAGER_POOL_THREADS_MAX = "mom.connectionManager.pool.threads.max";
    
    /**
     * This keep-alive is in seconds. ALERT_POOL_KEEPALIVE, by contrast, names milliseconds in its
     * key.
     */
    public static final String CONNECTION_MANAGER_POOL_KEEP_ALIVE_SECONDS = "mom.connectionManager.pool.keepAliveSeconds";
}

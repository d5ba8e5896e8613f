/*
 * Holds the settings for one service binding. The constructor copies the connection, JNDI,
 * reconnect and credential values, turns the connection type and failover strings into
 * MOMConstants enum constants with defaults, and replaces null broker queues with empty ones.
 * equals and hashCode compare the binding's connection identity, getProviderURL builds an address
 * from host, port and channel, and toString renders most fields joined by "/" with the password
 * masked. Only the two type setters can change a value after construction.
 */
package com.zendanix.messaging.config;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * This is a helper class to hold all the data used to configure a ServiceBinding.
 *
 */
public class BindingAttributes implements Serializable{
	
	// identifies this version of the class for serialization
	private static final long serialVersionUID = 7545472295455776147L;
	
	private String name;
	private String host;
	private int port;
	private String channel;
	private String contextFactory;
	private String connectionFactory;
	private MOMConstants.ConnectionType connectionType;
	private MOMConstants.FailoverType failoverType;
	private String pkgPrefixes;
	private int reconnectAttempts;
    private long reconnectInterval;
    private TimeUnit reconnectIntervalUnit;
    private String user;
    private String password;
    /**
     * The broker queues are never null, because the constructor only overwrites these defaults
     * with non-null arguments; equals relies on that when it calls equals on them directly.
     */
    private String brokerPubQueue = "";
    private String brokerSubQueue = "";
    /**
     * Only stored and returned: this value takes no part in equals, hashCode or toString.
     */
    private long onGetInhibitSleepTimeMillis;
    
	/**
	 * Class to hold the BindingAttributes
	 * @param name
	 * @param host
	 * @param port
	 * @param channel
	 * @param contextFactory
	 * @param connectionFactory
	 * @param pkgPrefixes
	 * @param connectionType
	 * @param failoverPolicy
	 * @param reconnectAttempts
	 * @param reconnectInterval
	 * @param reconnectIntervalUnit
	 * @param user
	 * @param password
	 * @param pubQueue
	 * @param subQueue
	 * @param onGetInhibitSleepTimeMillis
	 */
	public BindingAttributes(String name, String host, int port,
                String channel, String contextFactory, String connectionFactory, String pkgPrefixes,
                String connectionType, String failoverPolicy, int reconnectAttempts, long reconnectInterval,
                TimeUnit reconnectIntervalUnit, String user,
                String password, String pubQueue, String subQueue, long onGetInhibitSleepTimeMillis) {
        
        super();
        this.name = name;
        this.host = host;
        this.port = port;
        this.channel = channel;
        this.contextFactory = contextFactory;
        this.connectionFactory = connectionFactory;
        this.pkgPrefixes = pkgPrefixes;
        this.reconnectAttempts = reconnectAttempts;
        this.reconnectInterval = reconnectInterval;
        this.reconnectIntervalUnit = reconnectIntervalUnit;
        this.user = user;
        this.password = password;
        this.onGetInhibitSleepTimeMillis = onGetInhibitSleepTimeMillis; 
        
        // if undefined, then use WMQ_QUEUE default source type
        if ( null == connectionType || 0 == connectionType.length()) {
        	// A null or empty type falls back to WMQ_QUEUE, so connectionType is always set after
        	// construction.
        	setConnectionType(MOMConstants.ConnectionType.WMQ_QUEUE.name());
        } else {
        	// Upper-casing lets "wmq_queue" match the enum constant; a name that matches no
        	// constant makes valueOf throw IllegalArgumentException, so construction fails.
        	setConnectionType(connectionType.toUpperCase()); // enforce matching of connection type in enum
        }
        
        // if undefined, then use NONE default failover type
        if (null == failoverPolicy || 0 == failoverPolicy.length()) {
        	// A null or empty policy falls back to NONE, so failoverType is always set after
        	// construction.
        	setFailoverType(MOMConstants.FailoverType.NONE.name());
        } else {
        	// Upper-cased for the same enum lookup as the connection type; an unknown policy name
        	// throws IllegalArgumentException.
        	setFailoverType(failoverPolicy.toUpperCase());
        }
        
        // A null pubQueue or subQueue keeps the empty default.
        if (pubQueue != null) {
        	brokerPubQueue = pubQueue;
        }
        if (subQueue != null) {
        	brokerSubQueue = subQueue;
        }
    }


	/**
	 * Check if object is equal to instance
	 *
	 * @param other
	 * @return
	 */
	@Override
    public boolean equals(Object other) {
        
        if(other == this) {
            
            return true;
            
        }
        
        if(!(other instanceof BindingAttributes)) {
            
            return false;
            
        }
        
        BindingAttributes bindAttr = (BindingAttributes)other;

        // name, host, channel, contextFactory, connectionFactory and pkgPrefixes are dereferenced
        // on this object, so they must be non-null here or a NullPointerException is thrown. user
        // and password go through Objects.equals because either may be null. Connection types
        // match by value(), and the failover type and sleep time are not compared.
        return name.equals(bindAttr.name) &&
               host.equals(bindAttr.host) &&
               port == bindAttr.port &&              
               channel.equals(bindAttr.channel) &&
               contextFactory.equals(bindAttr.contextFactory) &&
               connectionFactory.equals(bindAttr.connectionFactory)&&
               connectionType.value() == bindAttr.connectionType.value() &&
               pkgPrefixes.equals(bindAttr.pkgPrefixes) && 
               reconnectAttempts == bindAttr.reconnectAttempts &&
               reconnectInterval == bindAttr.reconnectInterval &&
               reconnectIntervalUnit.equals(bindAttr.reconnectIntervalUnit) &&
               Objects.equals(user, bindAttr.user) &&
               Objects.equals(password, bindAttr.password) &&
               brokerPubQueue.equals(bindAttr.brokerPubQueue) &&
               brokerSubQueue.equals(bindAttr.brokerSubQueue);     
    } 
   

	/**
	 * hash code
	 */
	@Override
    public int hashCode() {

        // The hash is a product of per-field factors, and a null or zero field counts as 1 so it
        // cannot zero the product. For example, port 1414 multiplies the hash by 1414. Every field
        // used here is also compared in equals, so equal objects hash alike. Overflow simply
        // wraps.
        int hash = 1;
        hash = hash * ((null==name)?1:name.hashCode());
        hash = hash * ((null==host)?1:host.hashCode());
        hash = hash * ((0==port)?1:port);        
        hash = hash * ((null==contextFactory)?1:contextFactory.hashCode());
        hash = hash * ((null==connectionFactory)?1:connectionFactory.hashCode());
        hash = hash * ((0 == connectionType.value())?1:connectionType.value());
        hash = hash * ((null==pkgPrefixes)?1:pkgPrefixes.hashCode());
        hash = hash * ((0==reconnectAttempts)?1:reconnectAttempts);
        // The long interval is narrowed to int, which keeps only its low 32 bits; an interval of
        // 5000 stays 5000.
        hash = hash * (int) ((0l==reconnectInterval)?1:reconnectInterval);
        hash = hash * ((null==reconnectIntervalUnit)?1:reconnectIntervalUnit.hashCode());
        hash = hash * ((null==user)?1:user.hashCode());
        hash = hash * ((null==password)?1:password.hashCode());
        return hash;
    }
	
	/**
	 * This a getter class
	 * 
	 */
	public String getConnectionFactory() {
		return connectionFactory;
	}

	/**
	 * This a getter class
	 * 
	 */
	public String getContextFactory() {
		return contextFactory;
	}
	
	/**
	 * This a getter class
	 * 
	 */
    public int getReconnectAttemptCount() {
        return reconnectAttempts;
    }
    
    /**
     * This a getter class
     * 
     */
    public long getReconnectInterval() {
        return reconnectInterval;
    }
    
    /**
     * This a getter class
     * 
     */
    public TimeUnit getReconnectIntervalTimeUnit() {
        return reconnectIntervalUnit;
    }

    /**
     * This a getter class
     * 
     */
    public String getUser() {
        return user;
    }

    /**
     * This a getter class
     * 
     */
    public String getPassword() {
        return password;
    }
	
	/**
	 * This a getter class
	 * 
	 */
	public String getProviderURL() {
		
		String providerURL;
		
		// A port of zero or less means host already holds the full address and is returned
		// unchanged.
		if (port <= 0) {
			providerURL = host;
		}
		else {
			if ((channel != null) && !channel.equals("")){
				providerURL = host + ":" +  port + "/" + channel;
			}	
			else {
				providerURL = "tcp://" + host + ":" + port;
			}
		}
		return providerURL;
	}

	/**
	 * This a getter class
	 * 
	 */
	public String getPkgPrefixes() {
		return pkgPrefixes;
	}
	/**
	 * All attributes separated by "/", the password masked
	 * 
	 */
	@Override
	public String toString() {	
		StringBuilder str = new StringBuilder();
	    str.append(name).append("/");
	    str.append(host).append("/");
	    str.append(port).append("/");
	    str.append(channel).append("/");
	    str.append(connectionFactory).append("/");
	    str.append(connectionType).append("/");
	    str.append(failoverType).append("/");
	    str.append(pkgPrefixes).append("/");
	    str.append(contextFactory).append("/");
	    str.append(user).append("/");
	    // A set password appears only as "****"; a null one prints as "null".
	    str.append(null == password ? null : "****").append("/");
	    str.append(reconnectAttempts).append("/");
	    str.append(reconnectInterval).append("/");
	    str.append(reconnectIntervalUnit).append("/");
	    str.append(brokerPubQueue).append("/");
	    str.append(brokerSubQueue);
	    
	    return str.toString();
	}

	public String getChannel() {
		return channel;
	}

	public String getHost() {
		return host;
	}

	public String getName() {
		return name;
	}

	public int getPort() {
		return port;
	}
     	
	
	/**
	 * This a getter class
	 * 
	 */
	public MOMConstants.ConnectionType getConnectionType() {
		return connectionType;
	}

	/**
	 * This a setter class
	 * 
	 */
	public void setConnectionType(String type) {
		// A null or empty argument leaves the current type unchanged. Unlike the constructor, this
		// setter does not upper-case, so the name must match the enum constant exactly or valueOf
		// throws.
		if (null != type && type.length() > 0) {
			connectionType = MOMConstants.ConnectionType.valueOf(type);
		}
	}

	/**
	 * This a getter class
	 * 
	 */
	public MOMConstants.FailoverType getFailoverType() {
		return failoverType;
	}

	/**
	 * This a setter class
	 * 
	 */
	public void setFailoverType(String failoverType) {
		// Same rules as setConnectionType: null or empty is ignored, and the name must match a
		// FailoverType constant exactly.
		if (null != failoverType && failoverType.length() > 0) {
			this.failoverType = MOMConstants.FailoverType.valueOf(failoverType);
		}
	}

	public String getBrokerPubQueue() {
		return brokerPubQueue;
	}

	public String getBrokerSubQueue() {
		return brokerSubQueue;
	}

	public long getOnGetInhibitSleepTimeMillis() {
		return onGetInhibitSleepTimeMillis;
	}
}

/*
 * Holds what is needed to reach one messaging provider for a service: provider URL, JNDI context
 * factory and package prefixes, connection factory name, credentials, reconnect policy and extra
 * properties. Its identity is a transport id built from the key, provider URL and connection
 * factory name, and equals and hashCode use only that id, so contexts can key maps of shared
 * connections. getConnection asks the ConnectionManager passed in for a connection for this
 * context, while the connected flag and fail type record its current state.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.util.MessagingException;

import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;

import org.apache.log4j.Logger;

/**
 * BindingContext - holds the connection details of a service,
 * including its reconnection settings.
 */
public class BindingContext {

	private static final Logger log = Logger.getLogger(BindingContext.class);
	private String transportId;
	private String providerURL;
	private String contextFactory;
	private String pkgPrefixes;
	private String connectionFactory;
	private MOMConstants.ConnectionType connectionType;
	private String username;
	private String password;
	private long reconInterval;
	private TimeUnit reconTimeUnit;
	private int numAttempts;
	private AtomicBoolean connected = new AtomicBoolean(false);
	private Properties connectionProp = null;
	private long onGetInhibitSleepTimeMillis;
	private BindingContext.FailType failType = BindingContext.FailType.NONE;
	private ConnectionManager connectionManager;
	
	enum FailType
	{
		RESOURCE_RECYCLE,
		RESOURCE_NORECYCLE,
		RESOURCE_LOST,
		NONE
	}
	
	public BindingContext(String key, String providerURL, 
			String contextFactory, String pkgPrefixes, String connectionFactory,
			MOMConstants.ConnectionType connectionType, String username, String password,
			long reconInterval, TimeUnit reconTimeUnit, int numAttempts, Properties properties, long onGetInhibitSleepTimeMillis, ConnectionManager connectionManager)
	throws MessagingException
	{
		this.onGetInhibitSleepTimeMillis = onGetInhibitSleepTimeMillis;
		// Only these three are required; username, password, package prefixes, properties and key
		// may be null, a null key simply becoming the text null in the transport id.
		if(providerURL == null || contextFactory == null ||
				connectionFactory == null)
		{
			throw new MessagingException(MessagingException.S_INVALID_SERVICE_DETAILS, 
					MessagingException.Severity.CRITICAL, 
					"Invalid service definition details");
		}
		this.providerURL = providerURL;
		this.contextFactory = contextFactory;
		this.pkgPrefixes = pkgPrefixes;
		this.connectionFactory = connectionFactory;
		this.connectionType = connectionType;
		this.username = username;
		this.password = password;
		this.reconInterval = reconInterval;
		this.reconTimeUnit = reconTimeUnit;
		this.numAttempts = numAttempts;
		this.connectionProp = properties;
		// Must run after providerURL and connectionFactory are assigned, since it reads them.
		// Example: key orders, URL mqhost:1414/CH1 and factory QCF give
		// orders/mqhost:1414/CH1/QCF.
		this.transportId = createTransportId(key);
		this.connectionManager = connectionManager;
		
	}


	private String createTransportId(String key) {
		return key + "/" + providerURL + "/" + connectionFactory;
	}
	
	public Connection getConnection() throws MessagingException{
		
		Connection connection = null;
		
		// The constructor always sets transportId by concatenation, so the manager is always
		// consulted; a null connection from it is returned as is.
		if(transportId != null) {
			connection = connectionManager.getConnection(this);
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Connection: " + connection + "/transportId" + transportId);
		}
		return connection;
	}
		
		public String getProviderURL() {
			return providerURL;
		}


		public String getConnectionFactory() {
			return connectionFactory;
		}

		public String getContextFactory() {

			return contextFactory;	
		}

		public String getPkgPrefixes() {
			return pkgPrefixes;
		}
		
		public String getTransportId() {
			
			return transportId;
		}

		public long getReconnectInterval() {
			return reconInterval;
		}

		public TimeUnit getReconnectIntervalTimeUnit() {
			return reconTimeUnit;
		}

		public int getReconnectAttemptCount() {
			return numAttempts;
		}

		public boolean hasConnected() {
			return connected.get();
		}

		/**
		 * Marking the context connected clears any recorded failure; marking it disconnected keeps
		 * whatever fail type setFailType last stored.
		 */
		public void setConnected(boolean flag) {
			connected.set(flag);
			if (flag) {
				failType = BindingContext.FailType.NONE;
			}
		}

		public BindingContext.FailType getFailType() {
			return failType;
		}

		public void setFailType(BindingContext.FailType failType) {
			this.failType = failType;
		}

		/**
		 * Contexts built with the same key, URL and factory name are equal even when credentials
		 * or reconnect settings differ.
		 */
		public boolean equals(Object obj)
		{
			// Optimization for self evaluation.
			if( obj == this ) return true;

			// Check if the object can be compared to this object.
			if( obj instanceof BindingContext)
			{
				BindingContext bCtx = (BindingContext)obj;
				return bCtx.getTransportId().equals(this.getTransportId());
			}
			return false;
		}

		public int hashCode()
		{
			return getTransportId().hashCode();
		}

		public String toString() {
			return transportId;
		}

		public String getPassword() {
			return password;
		}

		public String getUsername() {
			return username;
		}

		public MOMConstants.ConnectionType getConnectionType() {
			return connectionType;
		}

		public long getOnGetInhibitSleepTimeMillis() {
			return onGetInhibitSleepTimeMillis;
		}

		/**
		 * Returns null both when no Properties were supplied and when the key is absent.
		 */
		public String getConnectionProperty(String key) {
			if (connectionProp != null) {
				return connectionProp.getProperty(key);
			}
			return null;
		}

    public ConnectionManager getConnectionManager() {
      return connectionManager;
    }
}

/*
 * Keeps one JMS connection for a binding context and rebuilds it after failures. createConnection
 * closes any existing connection, then makes up to a given number of attempts to create and start
 * a new one from the context's factory, sleeping between attempts; if every attempt fails it sends
 * an alert and throws. onException, registered as the connection's exception listener, records the
 * first failure, marks the context for resource recycling and queues this handler with the
 * connection manager's reconnection handler. run then validates or rebuilds the connection until
 * connected or the manager is closing. The connected state itself lives in the binding context,
 * and the connecting flag keeps at most one run active per handler.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.jms.impl.MOMConnection;
import com.zendanix.jms.utils.ExceptionUtils;
import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.logging.MOMEventLogger;
import com.zendanix.messaging.logging.MOMLoggingConstants;
import com.zendanix.messaging.util.MessagingException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Context wrapper that provides the Regulated Transport Context as well as
 * other Binding Context stuff
 * 
 */
class ConnectionHandler implements ExceptionListener, Reconnectable {

	private static final Logger logger = Logger.getLogger(ConnectionHandler.class.getName());

	private Connection connection;
	private BindingContext bindingCtx;

	/**
	 * Guards run: run claims it with getAndSet, so a second concurrent run returns at once;
	 * onException does not queue while it is set, and run's finally clears it.
	 */
	private AtomicBoolean connecting = new AtomicBoolean(false);

	private RTContext rtContext;
	/**
	 * These connect timestamps are copied into every connection alert and stay zero until the
	 * first success or failure.
	 */
	private long lastSuccessfulConnectTime;
	private long lastUnSuccessfulConnectTime;
	/**
	 * When false, createConnection drops the old connection reference without closing it; the
	 * constructor and each createConnection call set it back to true.
	 */
	private boolean closeStatus;
	/**
	 * Holds only the first exception since the last run; run takes it and clears it.
	 */
	private AtomicReference<JMSException> lastException = new AtomicReference<JMSException>(null);

	private final AlertPublisher alertPublisher;

	private ConnectionManager connectionManager;
	private ServiceRegistry serviceRegistry;

	ConnectionHandler(BindingContext bCtx, AlertPublisher alertPublisher, ConnectionManager connectionManager,
			ServiceRegistry serviceRegistry) {

		this.bindingCtx = bCtx;
		this.closeStatus = true;
		this.alertPublisher = alertPublisher;
		this.connectionManager = connectionManager;
		this.serviceRegistry = serviceRegistry;
		// Initialised here although declared near the end; run checks it after closing resources
		// and gives up reconnecting if it is set.
		this.stopConnecting = new AtomicBoolean(false);
	}

	void createConnection(int reconnectAttempt, long reconnectInterval, TimeUnit reconnectTimeUnit) throws MessagingException {

		long startTime = System.currentTimeMillis();
		// These defaults go into the failure alert when no attempt produced a linked exception.
		int serverErrorCode = 0;
		String serverErrorMessage = "";
		if (bindingCtx == null)
			throw new MessagingException(MessagingException.S_INVALID_BINDING_CONTEXT, MessagingException.Severity.CRITICAL,
					"Invalid infrastructure definition");

		boolean created = false;
		// Marked disconnected up front, so the context reads as disconnected for the whole retry
		// loop.
		setConnected(false);

		// Close Connection if available.
		try {
			if (connection != null && closeStatus) {
				logger.info("Closing connection to context " + bindingCtx.getTransportId());
				connection.close();
			}
		} catch (JMSException e) {
			logger.log(Level.WARN, "Could not close connection for " + bindingCtx.getTransportId(), e.getLinkedException());
		} catch (Exception e) {
			logger.log(Level.WARN, "Could not close connection for " + bindingCtx.getTransportId(), e);
		} finally {
			// The reference is dropped even if close failed, so a failed close never leaves the
			// old connection in use.
			connection = null;
		}

		setCloseStatus(true);

		// Create a Connection.
		if (logger.isInfoEnabled()) {
			logger.info("Creating connection to context " + bindingCtx.getTransportId());
		}

		// Counts below 1 become 1, so at least one attempt is always made; run passes
		// Integer.MAX_VALUE to retry until success or closing.
		if (reconnectAttempt < 1) {
			reconnectAttempt = 1;
		}

		for (int i = 0; i < reconnectAttempt && !created; i++) {
			try {

				//STOP RECONNECT IF CLOSING		    
				if (connectionManager.getClosing().get())
					break;

				final ConnectionFactory factory = ConnectionFactoryHelper.getConnectionFactory(bindingCtx);

				// Credentials are used only when the username is non-empty and the password
				// non-null; otherwise the factory's no-argument createConnection is used.
				if (bindingCtx.getUsername() != null && bindingCtx.getUsername().length() > 0
						&& bindingCtx.getPassword() != null)
					connection = new MOMConnection(factory.createConnection(bindingCtx.getUsername(), bindingCtx.getPassword()));
				else
					connection = new MOMConnection(factory.createConnection());

				// The listener is set before start, so failures after start reach onException.
				connection.setExceptionListener(this);
				connection.start();

				logger.log(Level.INFO, "Created Connection - Attempt " + i + " - to context " + bindingCtx);

				// Setting i to the attempt count makes the finally block skip the sleep after a
				// success, and the loop condition then ends the loop.
				i = reconnectAttempt;
				created = true;
				lastSuccessfulConnectTime = System.currentTimeMillis();

			} catch (JMSException ex) {
				logger.log(Level.WARN, "Connection Retry Attempt (" + i + ") failed! " 
						+ " Error code " + ex.getErrorCode() 
						+ " Message" + ex.getMessage(),
						ex.getLinkedException());

				if (ex.getLinkedException() != null) {
					//TODO: Now that leveled exceptions are also reporting as JMSException, 
					//this is counter productive. Do we need this?
					serverErrorCode = ExceptionUtils.getLinkedExceptionCode(ex);
					serverErrorMessage = ex.getLinkedException().getMessage();
				}
				created = false;

			} catch (Exception ex) {
				logger.log(Level.WARN, "Connection Retry Attempt (" + i + ") failed!", ex);
				created = false;
			} finally {
				// Each failed attempt sleeps, including the last: with 3 attempts, i is 2 on the
				// final failure and 2 < 3 still sleeps once more before the alert. A break here,
				// taken when interrupted while closing, ends the whole loop.
				if (i < reconnectAttempt) {
					try {
						reconnectTimeUnit.sleep(reconnectInterval);
					} catch (InterruptedException intrEx) {
						logger.log(Level.INFO, "Retry wait interrupted!!! FOR", intrEx);
						if (connectionManager.getClosing().get())
							break;
					}
				} 
				// A failed attempt closes any half-built connection so the next attempt starts
				// from null.
				if(!created){
					lastUnSuccessfulConnectTime = System.currentTimeMillis();
					try {
						if (connection != null)
							connection.close();
					} catch (JMSException e) {
						logger.log(Level.WARN, "Could not close connection for " + bindingCtx.getTransportId(), e.getLinkedException());
					} finally {
						connection = null;
					}
				}
			}

		}

		if (logger.isInfoEnabled()) {
			logger.log(Level.INFO, " Connection status - " + bindingCtx.getTransportId() + ":" + created + ":"
					+ (System.currentTimeMillis() - startTime));
		}

		setConnected(created);

		// This path is also reached when the loop stops because the manager is closing, so a
		// shutdown still sends the failure alert and throws.
		if (!created) {
			alertPublisher.sendAlert(new ConnectionAlertImpl(null,
					MessagingException.S_CONNECTION_FAILED,
					"Unable to connect to infrastructure " + bindingCtx.getTransportId(),
					MessagingException.Severity.WARNING,
					String.valueOf(serverErrorCode),
					serverErrorMessage, null, System.currentTimeMillis(),
					lastSuccessfulConnectTime, lastUnSuccessfulConnectTime));

			throw new MessagingException(MessagingException.S_CONNECTION_FAILED,
					MessagingException.Severity.CRITICAL, "Unable to create Connection to "
							+ bindingCtx.getTransportId());
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Equality rests on the binding context, matching hashCode below.
		if (obj == this)
			return true;

		if (obj instanceof ConnectionHandler) {
			ConnectionHandler conn = (ConnectionHandler) obj;
			return conn.getContext().equals(getContext());
		} else
			return false;
	}

	@Override
	public int hashCode() {
		return bindingCtx.hashCode();
	}

	public Connection getConnection() {
		return connection;
	}

	public RTContext getRTContext() {
		return rtContext;
	}

	public void setRTContext(RTContext rtCtx) {
		this.rtContext = rtCtx;
	}

	/**
	 * Everything runs inside a Throwable catch, so no error from this method reaches the JMS
	 * provider's caller.
	 */
	public void onException(JMSException ex) {
		try {
			logger.log(Level.WARN, "Processing onException - " + bindingCtx.getTransportId() + 
					" Error code [" + ex.getErrorCode() + "]" +
					ex.getMessage(), ex.getLinkedException());

			//WMQ Get inhibit check
			if (this.bindingCtx.getConnectionType() == MOMConstants.ConnectionType.WMQ_QUEUE) {
				// A queue GET inhibit is detected from the linked exception's server reason code
				// and only for WMQ queue contexts.
				int serverErrorCode = ExceptionUtils.getLinkedExceptionCode(ex);

				if (ExceptionUtils.isMQQueueGetDisabledReasonCode(serverErrorCode)) {
					long sleepTimeMillis = bindingCtx.getOnGetInhibitSleepTimeMillis();

					if (logger.isDebugEnabled()) {
						logger.debug("Get inhibit sleep: " + sleepTimeMillis);
					}

					// This blocks the calling thread for the configured time; an interruption here
					// falls into the outer catch, so the handler is not queued.
					Thread.sleep(sleepTimeMillis);

					String errorMsg = new MessagingException(
							MessagingException.S_RECEIVE_FAILED_GET_INHIBIT, 
							MessagingException.Severity.WARNING, "").getUniqueId()
							+ " ,ServerReasonCode " + serverErrorCode
							+ " - Queue GET Inhibit ";
					logger.log(Level.WARN, errorMsg);
					alertPublisher.sendAlert(new AlertImpl(null, MessagingException.S_RECEIVE_FAILED_GET_INHIBIT,
							MessagingException.Severity.WARNING, errorMsg, String.valueOf(serverErrorCode), ex.getMessage(),
							ex, System.currentTimeMillis()));

					// Boolean.getBoolean reads the system property; when it is true the method
					// returns without marking the context or queuing a reconnection.
					if (Boolean.getBoolean("mom.receive.disableHandleInhibit")) {
						logger.log(Level.ERROR, "GetInhibit is set and this will cause the listener to stop. The service may have to be stopped and started to handle this.");
						return;
					}
				}
			}

			// RESOURCE_RECYCLE makes run skip its validity check and rebuild the connection.
			bindingCtx.setFailType(BindingContext.FailType.RESOURCE_RECYCLE);

			if (lastException.get() == null) {
				lastException.set(ex);
			}

			//TODO: What happens if something critical fails here.
			//How do we handle it? or are we set - but in a bad state not knowing about it?

			//Queue for reconnection unless a reconnect is already in progress
			if (!connecting.get()) {				
				// While a run is already active, this exception is not queued; that run does the
				// reconnection.
				connectionManager.getReconnectionHandler().addReconnectable(this);
			}

		} catch (Throwable t) {
			logger.log(Level.ERROR, "Error Processing onException - ", t);
		}

	}

	public void run() {
		// getAndSet returns the previous value, so only the caller that flips it from false to
		// true goes on.
		boolean isConn = connecting.getAndSet(true);
		if (isConn) {
			logger.log(Level.INFO, "Already attempting reconnection to - " + bindingCtx.getTransportId());
			return;
		}

		logger.log(Level.INFO, "Working on reconnecting - " + bindingCtx.getTransportId());
		boolean updateTaskFailed = false;
		try {
			// Clearing it here lets the next onException record a fresh exception; it is null when
			// run starts without one recorded.
			JMSException ex = lastException.getAndSet(null);

			//Unless resources were recycled, see if our producer (if we have one) or binding is still valid.
			//If it is valid there is nothing to reconnect.
			if (bindingCtx.getFailType() != BindingContext.FailType.RESOURCE_RECYCLE) {
				boolean isValid = false;
				// When there is a producer the connection manager checks it; otherwise the service
				// registry checks the binding.
				if (rtContext != null && rtContext.getProducer() != null) {
					isValid = connectionManager.isValidProducer(rtContext);
					logger.log(Level.INFO, "Producer status " + bindingCtx.getTransportId() + " -- " + isValid);
				} else {
					isValid = serviceRegistry.validateBindingStatus(bindingCtx);
				}

				logger.log(Level.INFO, "Connection status " + bindingCtx.getTransportId() + " -- " + isValid);
				if (isValid) {
					logger.log(Level.INFO, "Connection is valid for " + bindingCtx.getTransportId());
					setConnected(true);
					serviceRegistry.updateConnectionStatus(bindingCtx, true);
					// Returning here still clears connecting in the outer finally.
					return; //We don't need to do anything else
				}
			}

			//Do Rest of whatever is necessary
			setConnected(false);
			serviceRegistry.updateConnectionStatus(bindingCtx, false);


			//Close any sessions/producers			
			serviceRegistry.closeConnectionResources(this, bindingCtx);

			// The stop flag is checked only after status and resources have been updated, so a
			// stopped handler is left marked disconnected.
			if(stopConnecting.get()){
				logger.warn("ConnectionHandler connection process has been broken possibly due to a deadlock. BindingContext: "+this.bindingCtx);
				return;
			}

			//Connection is invalid - so we need to do some work
			int serverErrorCode = ExceptionUtils.getLinkedExceptionCode(ex);


			String errorMsg = new MessagingException(
					MessagingException.S_CONNECTION_FAILED,
					MessagingException.Severity.CRITICAL, "").getUniqueId() +
					" ,ServerReasonCode " + serverErrorCode + " - Connection has been lost to " + bindingCtx;
			logger.log(Level.WARN, errorMsg);
			MOMEventLogger.notifyEvent(null, null, null,
					MOMEventLogger.CONNECTION_DESTROYED, errorMsg,
					MOMLoggingConstants.FATAL);

			connectionManager.alertConnectionStatus(bindingCtx, new ConnectionAlertImpl(
					null,
					MessagingException.S_CONNECTION_FAILED,
					errorMsg, 
					MessagingException.Severity.WARNING,
					String.valueOf(serverErrorCode),
					ExceptionUtils.getLinkedExceptionMessage(ex),
					ex, System.currentTimeMillis(),
					lastSuccessfulConnectTime,
					lastUnSuccessfulConnectTime));

			int infinite = Integer.MAX_VALUE;

			//Keep retrying until connected, waiting between attempts while still disconnected.
			while (!isConnected()) {
				try {

					createConnection(infinite, bindingCtx.getReconnectInterval(),
							bindingCtx.getReconnectIntervalTimeUnit());

					//RESUME REQUIRED RESOURCES FOR THIS Binding Context
					serviceRegistry.updateResources(bindingCtx);

					errorMsg = new MessagingException(
							MessagingException.S_CONNECTION_SUCCEEDED,
							MessagingException.Severity.MODERATE, "").getUniqueId()
							+ " - Connection has been re-established to infrastructure "
							+ bindingCtx;
					logger.log(Level.WARN, errorMsg);
					MOMEventLogger.notifyEvent(null, null, null,
							MOMEventLogger.CONNECTION_RECONNECTED, errorMsg,
							MOMLoggingConstants.FATAL);

					connectionManager.alertConnectionStatus(bindingCtx, new ConnectionAlertImpl(
							null,
							MessagingException.S_CONNECTION_SUCCEEDED,
							errorMsg, 
							MessagingException.Severity.MODERATE,
							"", "",
							null, System.currentTimeMillis(),
							lastSuccessfulConnectTime, lastUnSuccessfulConnectTime));

					//So We don't loop unnecessarily
					if (connectionManager.getClosing().get())
						return;

				} catch (Exception t) { //error trying to re-connect - sleep and move on.
					logger.log(Level.WARN, "Error creating connection to context " + bindingCtx.getTransportId(), t);

					setConnected(false);
					serviceRegistry.updateConnectionStatus(bindingCtx, false);
					serviceRegistry.closeConnectionResources(this, bindingCtx);

					updateTaskFailed = true;

					String errMsg = "Could not establish connection to infrastructure " + bindingCtx;
					MOMEventLogger.notifyEvent(null, null, null,
							MOMEventLogger.CONNECTION_DESTROYED,
							errMsg, MOMLoggingConstants.ERROR);

					if (connectionManager
							.getClosing().get()) {
						logger.info("Breaking ConnectionHandler loop.");
						return;
					}
				}  finally {

					// The pause happens only while still disconnected and not closing, so a
					// success or shutdown does not wait.
					if (!isConnected() && !connectionManager.getClosing().get()) {
						try {
							bindingCtx.getReconnectIntervalTimeUnit()
							.sleep(bindingCtx.getReconnectInterval());
						} catch (InterruptedException intrEx) {
							logger.log(Level.INFO, "Retry wait interrupted!!! WHILE", intrEx);
							if (connectionManager.getClosing().get())
								return;
						}
					}
				}
			}

		} finally {
			//try to guarantee this...
			connecting.set(false);
		}

		// Reached only when the loop ends by connecting; the returns inside the loop skip it. Any
		// failure during the loop queues this handler again.
		if (updateTaskFailed) {
			connectionManager.getReconnectionHandler().addReconnectable(this);
		}
	}

    public void setConnected(boolean connected) {
        // Null-guarded unlike isConnected, which would throw on a null context.
        if(bindingCtx != null)
        bindingCtx.setConnected(connected);
    }

    public boolean isConnected() {
        return bindingCtx.hasConnected();
    }
       
    BindingContext getContext() {
		return bindingCtx;
	}

	public boolean isConnecting() {
		return this.connecting.get();
	}

	/**
	 * Returns the previous value, so a caller can tell whether a reconnection was already marked
	 * active.
	 */
	public boolean setConnecting(boolean connecting) {
		return this.connecting.getAndSet(connecting);
	}

	@Override
	public String toString() {
		// An absent connection adds nothing after the colon.
		return new StringBuffer().append(bindingCtx.toString()).append(":").append(connection == null ? "" : connection.toString())
		.toString();
	}

	public void setCloseStatus(boolean closeStatus) {
		this.closeStatus = closeStatus;
	}

	private AtomicBoolean stopConnecting;

	/**
	 * Nothing in this class clears the flag once set.
	 */
	public void stopConnecting(){
		this.stopConnecting.set(true);
	}

	public String getId() {
		return this.bindingCtx.getTransportId();
	}

	
	
	public boolean isStopping() {
		return stopConnecting.get();
	}
}

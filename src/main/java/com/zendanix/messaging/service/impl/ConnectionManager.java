/*
 * Keeps one connection handler per transport id and hands out their JMS connections. The first
 * request for a transport creates its connection on a worker pool and waits for it only up to a
 * configured time. Connections that are not up after creation, or that callers report as invalid,
 * go to a reconnection handler thread. A daemon timer runs a ping task at a fixed rate. Both
 * helpers are started in the constructor, receive this manager, and share its connection map,
 * reconnection map and connect pool through package-level getters. Status changes are recorded on
 * the binding context and the service registry, and alerts go to each service that uses the
 * affected binding context.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.config.ConfigurationManager;
import com.zendanix.messaging.config.IPropertiesManager;
import com.zendanix.messaging.config.MOMDefaults;
import com.zendanix.messaging.logging.MOMEventLogger;
import com.zendanix.messaging.logging.MOMLoggingConstants;
import com.zendanix.messaging.service.Service;
import com.zendanix.messaging.util.DefaultThreadFactory;
import com.zendanix.messaging.util.MessagingException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Maintains a map of connection handlers keyed on transport id one per transport session. 
 * Uses a connection pinger and a reconnection handler that run independently to 
 * check the connections and to re-establish the lost ones.
 */
public class ConnectionManager {
	private static final Logger logger = Logger
			.getLogger(ConnectionManager.class.getName());

	/**
	 * Transport id to its handler. Within this class, entries are added only by createConnection
	 * and removed by both close methods and handleDeadlockedConnection.
	 */
	private ConcurrentHashMap<String, ConnectionHandler> connectionMap = new ConcurrentHashMap<String, ConnectionHandler>();
	/**
	 * Nothing in this class puts into this map. It is only emptied per transport by
	 * handleDeadlockedConnection and exposed through getReconnectionMap.
	 */
	private ConcurrentHashMap<String, Reconnectable> reconnectionMap = new ConcurrentHashMap<String, Reconnectable>();
	/**
	 * The timer is a daemon, so a pending ping schedule never keeps the JVM alive. It is cancelled
	 * in closeConnections, and a cancelled Timer cannot be scheduled again, so pinging stops for
	 * good after close.
	 */
	private Timer connectionPinger = new Timer("MOM Pinger", true);
	private ReconnectionHandler reconnectHandler = null;
	private ThreadPoolExecutor connectPool = null;
	private final AlertPublisher alertPublisher;
	private final ServiceRegistry serviceRegistry;
	/**
	 * Raised for the duration of closeConnections and lowered in its finally block, so code
	 * polling getClosing sees true only while a shutdown is running.
	 */
	private AtomicBoolean closing = new AtomicBoolean(false);
	private long poolClosingWaitTime = MOMDefaults.DEFAULT_CONNECTION_MANAGER_POOL_CLOSING_WAIT_TIME; // millis
	private int poolClosingRetries = MOMDefaults.DEFAULT_CONNECTION_MANAGER_POOL_CLOSING_RETRIES; // poolClosingWaitTime * poolClosingRetries = 60 seconds wait time in total. 
	/**
	 * Upper bound on how long createConnection blocks its caller on the pooled connect task; the
	 * task itself may keep running after the wait ends.
	 */
	private long maxConnectWaitTimeInMillis = MOMDefaults.DEFAULT_MAX_CONNECT_WAIT_TIME;

	/**
	 * Reads the pool, ping and reconnection settings and starts the background timer and thread,
	 * so the manager is live once constructed. The deadlock detector is only passed on to the ping
	 * task. If reading a property throws MessagingException, it is logged and the remaining steps
	 * are skipped. Later fields then keep their initial values, and a pool or reconnection handler
	 * not yet built stays null.
	 */
	public ConnectionManager(AlertPublisher alertPublisher,
			ConfigurationManager configurationManager,
			ServiceRegistry serviceRegistry, DeadlockDetector deadlockDetector) {
		this.alertPublisher = alertPublisher;
		this.serviceRegistry = serviceRegistry;
		IPropertiesManager propertiesManager = configurationManager
				.getPropertiesManager();

		try {
	
			int corePoolSize = propertiesManager.getIntProperty("mom.connectionManager.pool.threads.core", MOMDefaults.DEFAULT_CONNECTION_MANAGER_POOL_THREADS_CORE);
			logger.info("connectPool's core size: "+corePoolSize);
			
			int maximumPoolSize = propertiesManager.getIntProperty("mom.connectionManager.pool.threads.max", MOMDefaults.DEFAULT_CONNECTION_MANAGER_POOL_THREADS_MAX);
			logger.info("connectPool's max size: "+maximumPoolSize);

			//With a SynchronousQueue the pool allocates a thread if needed or fails
			//Keep alive time default is zero so that idle threads die as soon as possible
			int keepAliveTime = propertiesManager.getIntProperty("mom.connectionManager.pool.keepAliveSeconds", MOMDefaults.DEFAULT_CONNECTION_MANAGER_POOL_KEEP_ALIVE_SECONDS);
			logger.info("connectPool's keepAliveTime: "+keepAliveTime+" seconds");
			//Worker threads are created by a DefaultThreadFactory
			connectPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new DefaultThreadFactory("ConnectionWorker - "));
			if(logger.isDebugEnabled()){
				logger.debug("Connect pool has been created");
			}

			
			
			maxConnectWaitTimeInMillis = propertiesManager.getLongProperty("mom.connection.maxConnectWaitTimeInMillis", MOMDefaults.DEFAULT_MAX_CONNECT_WAIT_TIME);

			boolean isPingerDisabled = propertiesManager
					.getBooleanProperty("mom.connection.pingTask.disable",
							"false");
			// The ping task is scheduled unless the property reads true. It first runs after
			// initialDelay and then every pingInterval milliseconds at a fixed rate.
			if (isPingerDisabled != true) {
				long pingTimeout = propertiesManager.getLongProperty(
						"mom.connection.pingTask.pingTimeout", MOMDefaults.CONNECT_PING_TIMEOUT);  //Default set to 2 minutes
				int pingMaxThreads = (int) propertiesManager.getLongProperty(
						"mom.connection.pingTask.maxThreads", MOMDefaults.CONNECT_PING_MAXTHREADS);
				long initialDelay = propertiesManager.getLongProperty(
						"mom.connection.pingTask.initialDelay", MOMDefaults.CONNECT_PING_INITIAL_DELAY); //Default set to 2 minutes
				long pingInterval = propertiesManager.getLongProperty(
						"mom.connection.pingTask.pingInterval", MOMDefaults.CONNECT_PING_INTERVAL);//Default set to 10 minutes
				connectionPinger.scheduleAtFixedRate(new ConnectionPingHandler(
						pingMaxThreads, pingTimeout, this, serviceRegistry, deadlockDetector),
						initialDelay, pingInterval);

			}
			long initialPause = propertiesManager.getLongProperty(
					"mom.connection.reconnectTask.initialDelay", MOMDefaults.RECONNECT_INITIAL_DELAY); // 1 minute default
			long retryInterval = propertiesManager.getLongProperty(
					"mom.connection.reconnectTask.retryInterval",
					MOMDefaults.RECONNECT_INTERVAL); // 1
								// minute
								// default
			reconnectHandler = new ReconnectionHandler(initialPause,
					retryInterval, this);
			// The reconnection handler runs as its own thread; as a daemon it does not stop the
			// JVM from exiting when close is never called.
			reconnectHandler.setName("ReconnectionHandler - Main");
			reconnectHandler.setDaemon(true);
			reconnectHandler.start();
			poolClosingWaitTime = propertiesManager.getLongProperty(
					"mom.connectionManager.poolClosing.waitTime",
					MOMDefaults.DEFAULT_CONNECTION_MANAGER_POOL_CLOSING_WAIT_TIME);
			
			poolClosingRetries = propertiesManager.getIntProperty(
					"mom.connectionManager.poolClosing.retries",
					MOMDefaults.DEFAULT_CONNECTION_MANAGER_POOL_CLOSING_RETRIES);

		} catch (MessagingException e) {
			logger.log(Level.INFO, "Invalid configuration !" + e.getMessage(),
					e.getCause());
		} 
		
	
		
	}

	/**
	 * Returns the Connection for the transport of the binding context,
	 * creating it if none exists yet. The returned Connection may be invalid.
	 * 
	 * @param bCtx
	 * @return
	 * @throws MessagingException
	 */
	public Connection getConnection(BindingContext bCtx)
			throws MessagingException {
		// A null binding context is rejected before any map access, since the transport id is the
		// map key.
		if (bCtx == null)
			throw new MessagingException(MessagingException.S_INVALID_BINDING_CONTEXT, MessagingException.Severity.CRITICAL,
					"Invalid infrastructure definition");
		ConnectionHandler myConn = connectionMap.get(bCtx
				.getTransportId());
		logger.info("Connection is: " + myConn); //$NON-NLS-1$
		// if no connection then create connection
		if (myConn == null) {
			// one creation at a time, so that threads asking at once for a new transport share one connection
			synchronized (connectionMap) {
				// Re-read under the lock, because another thread may have created the handler
				// between the unlocked lookup and acquiring the lock; in that case only the
				// connected flag is copied.
				myConn = connectionMap.get(bCtx.getTransportId());
				if (myConn == null) {
					logger.info("Connection is null"); //$NON-NLS-1$
					// createConnection can block up to maxConnectWaitTimeInMillis while the map
					// lock is held, so other threads creating handlers for any transport wait
					// behind it. When it returns, the handler is already in the map, connected or
					// not.
					myConn = createConnection(bCtx, bCtx.getTransportId());
				} else {
					bCtx.setConnected(myConn.getContext().hasConnected());
				}
			}
		}
		// else we set the connected status based on the connection passed-in
		else {
			// For an existing handler, the binding context's connected flag is refreshed from the
			// handler's context, so the caller can tell whether the returned connection has been
			// established.
			bCtx.setConnected(myConn.getContext().hasConnected());
		}

		// Anyway we send back a connection but maybe invalid
		return myConn.getConnection();
	}

	//Marks the connection of the binding context as failed.
	public void setFailedConnectionStatus(BindingContext bCtx,
			BindingContext.FailType failType) 
	{		
		// A null context, or a transport with no handler, is ignored.
		if(bCtx == null)
		{
			return;			
		}
		
		
		ConnectionHandler myConn = connectionMap.get(bCtx.getTransportId());		
		
		// Failure reports that arrive while a connect attempt is running are dropped, rather than
		// marking the handler down mid-connect.
		if(myConn != null && !myConn.isConnecting()){
			myConn.getContext().setFailType(failType);

			myConn.setConnected(false); //Making the is connect false.	   				
			serviceRegistry.updateConnectionStatus(bCtx, false);
			logger.log(Level.INFO, "Connection status is false for " + bCtx.getTransportId());			
		}
	}
	

	/**
	 * Stops any connect attempt for the transport found in either map and removes both entries, so
	 * the next getConnection for that transport builds a new handler. The binding context is then
	 * marked RESOURCE_LOST.
	 */
	public void handleDeadlockedConnection(BindingContext bCtx){
		if(logger.isDebugEnabled()){
			logger.debug("Handling deadlock: "+bCtx);
		}
		if(bCtx == null)
		{
			return;			
		}
		if(logger.isDebugEnabled()){
			logger.debug("ConnectionMap: "+connectionMap);
			logger.debug("reconnectionMap: "+reconnectionMap);
		}
		// The handler is held through its Reconnectable type so that one variable serves both
		// maps.
		Reconnectable connection = connectionMap.remove(bCtx.getTransportId());
		if(connection != null){
			if(logger.isDebugEnabled()){
				logger.debug("Stopping connection process: "+connection);
			}
			connection.stopConnecting();
		}
		connection = reconnectionMap.remove(bCtx.getTransportId());
		if(connection != null){
			if(logger.isDebugEnabled()){
				logger.info("Stopping connection process: "+connection);
			}
			connection.stopConnecting();
		}
		bCtx.setFailType(BindingContext.FailType.RESOURCE_LOST);
	} 

	/**
	 * Runs the connect on the pool and waits at most maxConnectWaitTimeInMillis. Whatever the
	 * outcome, the handler is registered and, if not connected, queued for reconnection.
	 */
	private ConnectionHandler createConnection(BindingContext bCtx,
			final String transportId) {
		
		final ConnectionHandler myCon = new ConnectionHandler(bCtx,
				alertPublisher, this, serviceRegistry);
		// Tells the pooled task whether the caller has stopped waiting. It stays false while the
		// caller waits, so a connect that finishes in time skips updateResources. Once the wait
		// ends by timeout, interrupt or failure, it becomes true, so a task still running
		// afterwards pushes its new resources to the service registry itself when it completes.
		final AtomicBoolean resourceCreationNeeded = new AtomicBoolean(false); 
		if(logger.isDebugEnabled()){
			logger.debug("Connect pool is null? " + connectPool);
		}
			try {
				final Future<Connection> future = connectPool.submit(new Callable<Connection>() {

					@Override
					public Connection call() throws Exception {
						try{
							// The connecting flag is raised inside the task and lowered in
							// finally. So setFailedConnectionStatus and validateConnection skip
							// this handler for exactly the span of the attempt, even when it
							// throws.
							myCon.setConnecting(true);
							myCon.createConnection(1, 1L, TimeUnit.MILLISECONDS);
							if(resourceCreationNeeded.get()){
								logger.log(Level.INFO, "Updating resources in ServiceRegistry"); //$NON-NLS-1$
								serviceRegistry.updateResources(myCon.getContext());
							}								
							return myCon.getConnection();
						}
						finally
						{
							myCon.setConnecting(false);
						}
					}
					
				});
				// The returned connection is not used; success is judged afterwards from
				// myCon.isConnected().
				future.get(maxConnectWaitTimeInMillis, TimeUnit.MILLISECONDS);
				resourceCreationNeeded.set(true);				
				if(logger.isDebugEnabled()){
					logger.debug("DONE createConnection"); //$NON-NLS-1$
				}
			} catch (InterruptedException e) {
				resourceCreationNeeded.set(true);
				logger.log(Level.INFO, "Interrupted " + e); //$NON-NLS-1$
			} catch (ExecutionException e) {
				resourceCreationNeeded.set(true);
				logger.log(Level.INFO, "ExecutionException " + e); //$NON-NLS-1$				
			} catch (TimeoutException e) {
				resourceCreationNeeded.set(true);
				logger.log(Level.INFO, "Create connection wait timed-out " + e); //$NON-NLS-1$
			} 
			finally {
				connectionMap.put(transportId, myCon);
				// Each created handler raises the pool's maximum thread count by one, so the pool
				// can run one more concurrent task. For example, a maximum of 5 becomes 6 after
				// the first transport and 7 after the second.
				connectPool.setMaximumPoolSize(connectPool.getMaximumPoolSize()+1);
				// A handler that did not connect within the wait, including one still connecting
				// in the background, is given to the reconnection handler.
				if (!myCon.isConnected()) {
					reconnectHandler.addReconnectable(myCon);
					logger.log(Level.DEBUG,
							"Added to the reconnection task - " + transportId); //$NON-NLS-1$
				}
			}
		return myCon;
	}

	/**
	 * This closes all the connections. The application needs to get this
	 * connection to send/receive messages once closed the app has to re-get a
	 * connection
	 */
	public void close() {
		try {
			closeConnections();
		} catch (JMSException e1) {
			logger.log(Level.WARN, e1);
		}
	}

	/**
	 * Connections are closed and removed first, then the ping timer and reconnection thread are
	 * cancelled, then the pool is shut down. A failing close of one connection is logged and does
	 * not stop the others.
	 */
	private void closeConnections() throws JMSException {
		closing.set(true);
		try{
			Collection<ConnectionHandler> values = connectionMap.values();
			Iterator<ConnectionHandler> it = values.iterator();
			while (it.hasNext()) {
				ConnectionHandler connection = it.next();		   		
				if (connection != null && connection.getConnection() != null) {
					try {
						connection.getConnection().close();
						logger.log(Level.DEBUG, "Closing connection - " + connection);
					} catch (JMSException e) {
						logger.log(Level.WARN, "Error closing connection to "
								+ connection.getContext());
					}      			
				} 
				// Removal happens even when closing failed or there was no connection, so every
				// visited entry leaves the map; ConcurrentHashMap's values view supports removal
				// through its iterator.
				it.remove();
			}

			if (connectionPinger != null) {
				connectionPinger.cancel();
			}
			if (reconnectHandler != null) {
				reconnectHandler.cancel();
				reconnectHandler = null;
			}
			
			if(connectPool != null){
				// shutdownNow interrupts running connect tasks. It is repeated each round because
				// a task may not stop on the first interrupt. The loop sleeps poolClosingWaitTime
				// between checks and gives up after poolClosingRetries rounds; for example, 2
				// retries of 500 ms wait at most about 1 second before the warning.
				connectPool.shutdownNow();
				int tries;
				for(tries = 0 ; connectPool.getActiveCount() != 0 && tries < poolClosingRetries ; tries++){
					logger.info("Active connectPool threads: "+connectPool.getActiveCount());
					try {
						Thread.sleep(poolClosingWaitTime);
					} catch (InterruptedException e) {
						logger.error("Sleep interrupted");
					}
					connectPool.shutdownNow();
				}
				if(connectPool.getActiveCount() != 0){
					logger.warn("connectPool could not have been closed  in "+poolClosingRetries+" tries");
				}
				else {
					logger.info("connectPool have been closed after " + tries +" tries");
				}
			}
			connectPool = null;		
		}
		finally
		{
			closing.set(false);
			logger.info("Connect Pool has been shut down");
		}

	}

	/**
	 * Closes the Connection associated with the Binding Context
	 * 
	 * @param bCtx
	 * @throws JMSException 
	 */
	public void close(BindingContext bCtx) throws JMSException {
	    // The entry is removed before closing, so a later getConnection for the transport creates
	    // a fresh handler. A JMSException from close propagates with the entry already gone.
	    ConnectionHandler connection = connectionMap.remove(bCtx.getTransportId()); 
	    if (connection != null && connection.getConnection() != null) {
			connection.getConnection().close();			
			logger.log(Level.DEBUG, "Closed connection - " + bCtx.getTransportId());
		}
	}
	
	/**
	 * Validates Connection associated with the Receivable or Sendable based on the BindingContext
	 * 
	 * @param rtCtx
	 */
	public void validateConnection(RTContext rtCtx) 
	{
		// The runtime context is attached to the handler, and the handler is queued for
		// reconnection, unless a connect attempt for it is already running.
		String transportId = rtCtx.getBindingContext().getTransportId();
		ConnectionHandler connection = connectionMap.get(transportId);
		
		
		if(connection != null){	
			if (!connection.isConnecting()){
				connection.setRTContext(rtCtx);
				reconnectHandler.addReconnectable(connection);
				logger.log(Level.DEBUG, "Added to the reconnection task - " + transportId);
			}
			else
			{
				logger.log(Level.DEBUG, "Reconnection task already active for - " + transportId);					
			}

		}
		else
		{
			logger.log(Level.INFO, "No connection found for transport " + transportId);
		}
	}
	
	public void validateRTContext(RTContext rtCtx) 
	{
		// The same check applied to a single runtime context: it is queued only when it is not
		// already connecting.
		if (!rtCtx.isConnecting()){
			reconnectHandler.addReconnectable(rtCtx);
			logger.log(Level.INFO, "Added to the reconnection task - " + rtCtx.getId());
		}
		else
		{
			logger.log(Level.INFO, "Reconnection task already active for - " + rtCtx.getId());					
		}
	}

	
	
	/**
	 * Probes a producer by creating one for the binding context and closing it at once. Returns
	 * true when there is no context or producer to check, and false when the binding context is
	 * missing or has not connected. Otherwise it returns true only if both the create and the
	 * close succeed, and any exception gives false.
	 */
	public boolean isValidProducer(RTContext ctx) {
		boolean isValid = false;
		MessageProducer msgProducer = null;
		long startTime = System.currentTimeMillis();
		if(ctx != null && ctx.getProducer() != null ) {
			if(logger.isEnabledFor(Level.DEBUG))
				logger.log(Level.DEBUG, "Checking producer status for " + ctx.getProducer().getDestination());
			if(ctx.getBindingContext() != null && ctx.getBindingContext().hasConnected()) {
				try {
					msgProducer = ctx.getProducer().createProducer(ctx.getBindingContext());
					isValid = true;
				}catch (JMSException e) {
					logger.log(Level.WARN, "Invalid Connection !  Error code " + e.getErrorCode() + " ErrMsg - " + e.getMessage(), e.getLinkedException());
				}				
				catch (Exception e) {
				    logger.log(Level.WARN, "Invalid Connection !", e);
				} 
				finally {
					try {
						if(msgProducer != null) {
							msgProducer.close();
						}
					} catch (JMSException e) {
						logger.log(Level.WARN, "Producer could not be closed !  Error code " + e.getErrorCode() + " ErrMsg - " + e.getMessage(), e.getLinkedException());
						isValid = false;
					} catch(Exception e) {
						logger.log(Level.WARN, "Producer could not be closed");
						isValid = false;
					}
					if(logger.isEnabledFor(Level.DEBUG))
						logger.log(Level.DEBUG, "Producer status " + isValid + ":" + (System.currentTimeMillis() - startTime));
				}
				return isValid;
			} else {
				logger.log(Level.DEBUG, "Invalid producer context " + (ctx.getBindingContext() != null ? ctx.getBindingContext().getTransportId() : null));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The package-level getters return the live fields themselves, not copies, for the ping and
	 * reconnection helpers; after close the handler and pool getters return null.
	 */
	ConcurrentHashMap<String, ConnectionHandler> getConnectionMap() {
		return connectionMap;
	}

	ReconnectionHandler getReconnectionHandler() {
		return reconnectHandler;
	}
	
	ConcurrentHashMap<String, Reconnectable> getReconnectionMap() {
		return reconnectionMap;
	}

	ThreadPoolExecutor getConnectPool() {
		return connectPool;
	}
	
	
	/**
	 * Counts the service's runtime contexts and how many are unavailable, then builds exactly one
	 * of three alerts: all down, some down, or all up.
	 */
	public void alertAllConnectionStatus(Service service) {
		String msg = null;
		int totalInfras = 0, unavailableInfras = 0;
		AlertImpl alert = null;
		ServiceContext ctx = service.getContext();
		Queue<RTContext> rtCtxList = ctx.getContextList();
		StringBuilder downList = new StringBuilder();
		for (RTContext rtCtx : rtCtxList) 
		{
			totalInfras++;
			// A null entry counts toward the total but never as unavailable.
			if (rtCtx != null && !rtCtx.isAvailable()) {
				unavailableInfras++;
				// Transport ids are joined with a trailing comma; for example, two down contexts
				// on A and B give "A,B,".
				downList.append(rtCtx.getBindingContext().getTransportId()
						+ ",");
			}
		}
		// An empty context list gives 0 == 0 and so takes the all-down branch.
		if (totalInfras == unavailableInfras)
		{
			// The MessagingException is built only for its unique id, which prefixes the message;
			// it is never thrown.
			msg = new MessagingException(MessagingException.S_CONNECTION_STATUS_ALLDOWN, MessagingException.Severity.CRITICAL,"").getUniqueId()+"Connections to ALL the infrastructures/queues have been lost for service "
					+ service.getServiceName() + " [ down["+downList+"]]";
			logger.log(Level.ERROR, msg);
			alert = new ConnectionAlertImpl(ctx.getServiceName(), MessagingException.S_CONNECTION_STATUS_ALLDOWN, msg, MessagingException.Severity.CRITICAL, "", "",
					null, System.currentTimeMillis(), 0L, 0L);
			MOMEventLogger.notifyEvent(null, null, null, MOMEventLogger.CONNECTION_DESTROYED, msg, MOMLoggingConstants.ERROR);
		} else if (unavailableInfras > 0)
		{
			msg = new MessagingException(MessagingException.S_CONNECTION_STATUS_SOMEDOWN, MessagingException.Severity.CRITICAL,"").getUniqueId()+"Connections to " + unavailableInfras
					+ " out of " + totalInfras
					+ " infrastructure/queues is unavailable for service "
					+ service.getServiceName() + " [down[" + downList + "]";
			alert = new ConnectionAlertImpl(ctx.getServiceName(), MessagingException.S_CONNECTION_STATUS_SOMEDOWN, msg, MessagingException.Severity.CRITICAL, "",
					"", null, System.currentTimeMillis(), 0L, 0L);
			logger.log(Level.ERROR, msg);
			MOMEventLogger.notifyEvent(null, null, null, MOMEventLogger.CONNECTION_DESTROYED, msg, MOMLoggingConstants.ERROR);
		} else if (unavailableInfras == 0) 
		{
			// Reached whenever some context is counted and none is down, since the unavailable
			// count never goes negative; so one of the three branches always sets the alert.
			msg = new MessagingException(MessagingException.S_CONNECTION_STATUS_ALLUP, MessagingException.Severity.MODERATE, "").getUniqueId()+"Connections to all the infrastructures/queues has been established for service "
					+ service.getServiceName();
			alert = new ConnectionAlertImpl(ctx.getServiceName(), MessagingException.S_CONNECTION_STATUS_ALLUP, msg, MessagingException.Severity.MODERATE, "",
					"", null, System.currentTimeMillis(), 0L, 0L);
			logger.log(Level.WARN, msg);
			MOMEventLogger.notifyEvent(null, null, null, MOMEventLogger.CONNECTION_CREATED, msg, MOMLoggingConstants.ERROR);
		}	
		// One alert is published per call, after the log entry and event for its branch.
		alertPublisher.sendAlert(alert);
	}
	
	/**
	 * Publishes the given alert, followed by the aggregate status, to every registered service
	 * with a runtime context whose binding context equals this one.
	 */
	public void alertConnectionStatus(BindingContext bCtx, AlertImpl alert) 
	{
		Iterator<Service> iter = serviceRegistry.iterator();
		while (iter.hasNext()) 
		{
			Service service = iter.next();															     	 
		    Iterator<RTContext> it = service.getContext().getContextList().iterator();
		    boolean usesConnection = false;
		    
		    //Service  uses connection 
		    while(it.hasNext()){
		    	RTContext rtCtx = it.next();
		    	// The scan goes on after a match; the flag only records that at least one context
		    	// uses the connection.
		    	if(rtCtx.getBindingContext().equals(bCtx))
		    		usesConnection = true;		    	
		        }
		    
			if (usesConnection) {
				// each service gets its own alert, or the alert handler folds them into one
				AlertImpl serviceAlert = alert.clone();
				// The service name is set on the copy rather than on the caller's alert, which is
				// reused for the next service.
				serviceAlert.setServiceName(service.getServiceName());
				alertPublisher.sendAlert(serviceAlert);
				// The status is also alerted aggregated across all the
				// connections of the service.
				alertAllConnectionStatus(service);
			}
		}
		
}

	 @Override
	 public String toString() 
	 {
	    // Writes the map size, then each handler's context and connected flag, one handler per
	    // line.
	    StringBuilder buf = new StringBuilder();
		buf.append("Connection Map size - ").append(connectionMap.size()).append("\n");
		Iterator<ConnectionHandler> it = connectionMap.values().iterator();
	    while (it.hasNext()) {
	    	ConnectionHandler conn = it.next();
	    	buf.append(conn.getContext()).append(":");
	    	buf.append(conn.getContext().hasConnected() ? "true" : "false");
	    	buf.append("\n");
	    }	    
	    return buf.toString();
	 }

	/**
	 * Returns the flag object itself, so callers see every later change to it.
	 */
	public AtomicBoolean getClosing() {
		return closing;
	}
	


}

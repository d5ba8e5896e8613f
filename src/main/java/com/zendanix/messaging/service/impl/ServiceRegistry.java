/*
 * Keeps services in a concurrent map keyed by name and role, and walks every registered service's
 * runtime contexts to act on those that share a given binding context. updateResources and
 * updateRTContextResources close and rebuild consumer and producer resources, reinstall message
 * handlers and restart listeners. updateConnectionStatus, closeConnectionResources and
 * validateBindingStatus mark, tear down or check the matching contexts. Every registered service
 * is cast to ServiceImpl during these walks. setConnectionManager must be called before
 * updateResources meets a destination-in-use error or validateBindingStatus checks an available
 * context.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.config.MOMDefaults;
import com.zendanix.messaging.service.Service;
import com.zendanix.messaging.util.MessagingException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Registry of services, keyed by service name and role.
 */

public class ServiceRegistry 
{
    /**
     * Log4j logger; updateResources checks the DEBUG level once per call and reuses that result
     * for all of its trace messages.
     */
    private static final Logger logger = Logger.getLogger(ServiceRegistry.class.getName());

    /**
     * Maps the key built by createKey to the registered service. The concurrent map lets the walks
     * below iterate while other threads register or unregister; its iterators are weakly
     * consistent and do not throw ConcurrentModificationException.
     */
    private ConcurrentMap<String, Service> store = new ConcurrentHashMap<String, Service>(MOMDefaults.DEFAULT_MAP_CAPACITY);
    /**
     * Separator placed between the service name and the role in every registry key.
     */
    private static final String DELIMITER = "-";
    /**
     * Consulted when a listener restart finds the destination already in use, and when producers
     * are validated; stays null until setConnectionManager is called.
     */
    private ConnectionManager connectionManager;

    
    /**
     * Registers the incoming service object 
     * 
     */
    public void registerService(Service service) throws MessagingException 
    {
        // getKey returns null for a null service rather than failing, so the check below is what
        // rejects it with a CRITICAL error. A second registration under the same name and role
        // silently replaces the first.
        String key = getKey(service);
        if (service == null) {
            throw new MessagingException(MessagingException.S_INVALID_SERVICE_DETAILS, 
                                MessagingException.Severity.CRITICAL, 
                                "Invalid Arguments - service cannot be null");
        }
        store.put(key, service);      
    }
    
    /**
     * UnRegisters the incoming service object 
     * 
     */
    public void unRegisterService(Service service) throws MessagingException 
    {
        // Removal is by key only, so any service object with the same name and role removes the
        // registered one. A missing entry is reported as a MINOR error rather than ignored.
        String key = getKey(service);
        if (store.remove(key) == null) {
            throw new MessagingException(MessagingException.S_INVALID_SERVICE_DETAILS, 
                                MessagingException.Severity.MINOR,
                                "Service " + service.getServiceName()+ " could not be unregistered");
        }
    }

    /**
     * Key will be generated based on "serviceName" and "role"
     */
    public static String getKey(Service service) 
    {
        // A null service yields a null key instead of an exception.
        if (service != null) {
            return createKey(service.getServiceName(), service.getRole());
        }
        return null;
    }
    
    /**
     * Concatenates the name, the delimiter and the role's string form: name "orders" with a role
     * printing as "CONSUMER" gives "orders-CONSUMER". A null name or role becomes the text "null"
     * through string concatenation, so lookups with null arguments still produce a key.
     */
    public static String createKey(String serviceName, MOMConstants.Role role) {
        return serviceName+DELIMITER+role;
    }
    
    /**
     * Returns the registered {@link Service} for the given name and role
     */
    public Service getService(String serviceName, MOMConstants.Role role)
    {
        // Returns null when nothing is registered under the key.
        return store.get(createKey(serviceName, role));
    }

    /**
     * Returns true if there is a registered "service" for input "serviceName" & "role"
     * Else returns false
     * 
     */    
    public boolean isRegistered(String serviceName, MOMConstants.Role role) 
    {
        // The key already encodes the role, but the stored service's own role is also compared
        // with ==. A service whose role changed after registration is therefore reported as not
        // registered.
        String key = createKey(serviceName, role);
        Service service = store.get(key);
        if (service != null && service.getRole() == role) {
            return true;
        }
        return false;
    }  
   
    /**
     * Returns the map's live values view, so later registrations and removals show through it.
     */
    public Collection<Service> getServices() {
        return store.values();
    }
 
    /**
     * Shared by every walk below; each walk sees a weakly consistent view of the map.
     */
    public Iterator<Service> iterator() {
        return store.values().iterator();
    }
     
    /**
     * Update Consumer,Producer resources (destinations/sessions) that match
     * the incoming context.
     */
    void updateResources(BindingContext bindingCtx)
            throws MessagingException {
        // Every context, in every service, whose binding context equals bindingCtx is rebuilt in
        // place. The context is closed, its counter reset, consumer resources recreated and the
        // old consumer stopped, and a handler is built around the reset counter. Producer
        // resources are then recreated and the listener restarted when due. Any MessagingException
        // other than destination-in-use stops the walk, leaving that context unavailable and later
        // contexts untouched.
        boolean trace = logger.isEnabledFor(Level.DEBUG);

        Iterator<Service> iter = iterator();
        while (iter.hasNext()) {
            // Each registered service must be a ServiceImpl; any other Service implementation
            // fails here with a ClassCastException.
            ServiceImpl service = (ServiceImpl) iter.next();
            ServiceContext ctx = service.getContext();
            Queue<RTContext> rtCtxList = ctx.getContextList();
            if (trace) {
                logger.log(Level.DEBUG, "RTContext size for "
                        + ctx.getServiceName() + " is " + rtCtxList.size());
            }
            for (RTContext rtCtx : rtCtxList) {
                if (rtCtx.getBindingContext().equals(bindingCtx)) {
                    if (trace) {
                        logger.log(
                                Level.DEBUG,
                                "Restarting RTContext - "
                                        + rtCtx.getBindingContext()
                                                .getTransportId());
                    }
                    // Closing first releases the old resources before new ones are built on the
                    // binding context's current connection.
                    rtCtx.close();
                    SendReceiveCounter counter = rtCtx.getCounter();
                    counter.reset();
                    if (rtCtx.getConsumer() != null) {
                        rtCtx.getConsumer().createResources(
                                rtCtx.getBindingContext());
                        // createResources has replaced the session, so the leftover consumer is
                        // closed here. The handler set just below is only stored; it takes effect
                        // when startListener creates the next consumer.
                        rtCtx.getConsumer().stopListener();
                        if (ctx.getMessageListener() != null) {
                            logger.log(Level.INFO, "Setting message handler "
                                    + ctx.getMessageListener());
                            rtCtx.getConsumer().setMessageListener(
                                    ctx.getMessageHandlerBuilder()
                                            .createMessageHandler(
                                                    rtCtx.getBindingContext()
                                                            .getTransportId(),
                                                    ctx.getMessageListener(),
                                                    counter));
                        }
                    }
                    if (rtCtx.getProducer() != null) {
                        rtCtx.getProducer().createResources(
                                rtCtx.getBindingContext());
                    }
                    // The listener is restarted only when the service is running and its
                    // consumer's listener was started before, so a stopped service stays quiet
                    // after the rebuild.
                    if (service.getState() == Service.State.RUNNING
                            && rtCtx.getConsumer() != null
                            && service.consumer.isListenerStarted) {
                        logger.log(Level.INFO, "Starting listener on context "
                                + rtCtx.getBindingContext());
                        try {
                            rtCtx.getConsumer().startListener();
                        } catch (MessagingException e) {
                            // Only S_DESTINATION_IN_USE, raised when the queue is held
                            // exclusively, is absorbed; the context is then handed to the
                            // connection manager, which must already be set. Any other code
                            // propagates before the context is marked available.
                            if (e.getErrorCode() != MessagingException.S_DESTINATION_IN_USE) {
                                throw e;
                            } 
                            else {
                                // destination already in use: let the connection manager validate the context
                                connectionManager.validateRTContext(rtCtx);
                            }
                        }
                    }
                    // Reached only after every step succeeded or the in-use case was handed off;
                    // marks the context usable again.
                    rtCtx.setAvailable(true);
                    logger.info("Resource initialization complete for - "
                            + rtCtx.getBindingContext().getTransportId());

                } else if (trace) {
                    logger.log(Level.DEBUG,
                            "No match for " + rtCtx.getBindingContext());
                }
            }
        }
        
    }

    /**
     * Updates resources on a RTContext instance
     * 
     * @param rtCtx
     *            Context for which resources need to be updated
     * @param service
     * @throws MessagingException
     */
    void updateRTContextResources(RTContext rtCtx, Service service)
            throws MessagingException {
        // Performs the same rebuild as updateResources for a single context, with two differences.
        // The listener restarts whenever the service is running, whether or not it was listening
        // before, and every failure, destination-in-use included, propagates and leaves the
        // context unavailable. The counter is reset only when a consumer exists.
        ServiceContext ctx = service.getContext();
        rtCtx.close();
        if (rtCtx.getConsumer() != null) {
            rtCtx.getConsumer().createResources(rtCtx.getBindingContext());
            rtCtx.getConsumer().stopListener();
            SendReceiveCounter counter = rtCtx.getCounter();
            counter.reset();

            if (ctx.getMessageListener() != null) {
                logger.log(Level.INFO,
                        "Setting message handler " + ctx.getMessageListener());
                rtCtx.getConsumer().setMessageListener(
                        ctx.getMessageHandlerBuilder().createMessageHandler(
                                rtCtx.getBindingContext().getTransportId(),
                                ctx.getMessageListener(), counter));

            }
        }
        if (rtCtx.getProducer() != null) {
            rtCtx.getProducer().createResources(rtCtx.getBindingContext());
        }
        if (service.getState() == Service.State.RUNNING
                && rtCtx.getConsumer() != null) {
            logger.log(Level.INFO,
                    "Starting listener on context " + rtCtx.getBindingContext());
            rtCtx.getConsumer().startListener();
        }
        rtCtx.setAvailable(true);
        logger.info("Context resource initialization complete for - "
                + rtCtx.getBindingContext().getTransportId());

    }

    /**
     * Records the new connected flag on every matching context's binding context. A disconnect
     * also marks the context unavailable, but a reconnect does not make it available again. That
     * is left to updateResources, updateRTContextResources or the session reconnection handler.
     */
    public void updateConnectionStatus(BindingContext bindingCtx,
            boolean isConnected) {
        if (logger.isDebugEnabled()) {
            logger.debug("Updating connection status for " + bindingCtx);
        }

        Iterator<Service> iter = iterator();
        while (iter.hasNext()) {
            ServiceImpl service = (ServiceImpl) iter.next();
            ServiceContext ctx = service.getContext();
            Queue<RTContext> rtCtxList = ctx.getContextList();
            for (RTContext rtCtx : rtCtxList) {
                if (rtCtx.getBindingContext().equals(bindingCtx)) {
                    // The flag is set on the context's own BindingContext instance, which equals
                    // bindingCtx but need not be the same object.
                    BindingContext updatingBCtx = rtCtx.getBindingContext();
                    updatingBCtx.setConnected(isConnected);
                    
                    if (logger.isDebugEnabled())
		            logger.debug("Is connecting: " 
		                          + rtCtx.isConnecting());
                    if (!isConnected)
                        rtCtx.setAvailable(false);
                }
            }
        }
    }

    

    /**
     * Closes every runtime context tied to bindingCtx and times each close for debug logging. A
     * close that reports failure clears the handler's close status. After each matching close, the
     * handler is asked whether it is stopping; if so the walk returns at once and the remaining
     * contexts stay open.
     */
    public void closeConnectionResources(ConnectionHandler handler,
            BindingContext bindingCtx) {
        Iterator<Service> iter = iterator();

        while (iter.hasNext()) {
            ServiceImpl service = (ServiceImpl) iter.next();
            ServiceContext ctx = service.getContext();
            Queue<RTContext> rtCtxList = ctx.getContextList();
            for (RTContext rtCtx : rtCtxList) {
                if (rtCtx.getBindingContext().equals(bindingCtx)) {

                    long start = System.currentTimeMillis();

                    boolean closeStatus = rtCtx.close();

                    if (logger.isDebugEnabled())
			            logger.debug("Time: " 
			                         + (System.currentTimeMillis() 
			                                         - start) 
			                         + " @" 
			                         + service.getServiceName());
                    if (!closeStatus) {
                        handler.setCloseStatus(false);
                    }
                    if (handler.isStopping()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Breaking closeConnectionResources loop");
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Validate status of the context in local registry
     * 
     * @param bindingCtx context to be validated
     * @return true if context is available, false otherwise
     */
    public boolean validateBindingStatus(BindingContext bindingCtx) {
        // Returns true only when at least one context matches and every matching context is
        // available and passes the connection manager's producer check. The first failing context
        // returns false at once, and finding no match also returns false.
        boolean foundbCtx = false;
        Iterator<Service> iter = iterator();
        while (iter.hasNext()) {
            ServiceImpl service = (ServiceImpl) iter.next();
            ServiceContext ctx = service.getContext();
            Queue<RTContext> rtCtxList = ctx.getContextList();
            for (RTContext rtCtx : rtCtxList) {
                if (rtCtx.getBindingContext().equals(bindingCtx)) {
                    foundbCtx = true;
                    if (rtCtx.isAvailable() == false) {
                        return false;
                    } else { 
                        // Reached only for available contexts; requires setConnectionManager to
                        // have been called.
                        boolean isValid = connectionManager.isValidProducer(rtCtx);
                        if (isValid == false) {
                            logger.log(Level.INFO, "Invalid Producer " + rtCtx.getBindingContext());
                            return false;
                        }
                    }
                }
            }
        }

        if (foundbCtx == false) {
            return false;
        }
        return true;
    }

    public boolean isListenerRunning(String serviceName, MOMConstants.Role role) {
        // An unregistered name and role, or a service without a consumer, reads as not running.
        // The cast requires the registered service to be a ServiceImpl.
        ServiceImpl service = (ServiceImpl) getService(serviceName, role);
        return service != null && service.consumer != null
                && service.consumer.isListenerStarted;
    }
    
    /**
     * Must be called before updateResources or validateBindingStatus need the manager; the
     * reference is stored as given.
     */
    public void setConnectionManager(ConnectionManager manager)
    {
        this.connectionManager = manager;
    }
}

/*
 * Builds and owns the messaging runtime. The constructor creates the configuration manager,
 * logging and metrics, the connection manager, an optional deadlock detector, the context resolver
 * and the load-balancer registry, and links them to each other. Every public service getter leads
 * to one private getService. That method creates and registers a ServiceImpl the first time a name
 * and role are requested, then returns a proxy from the ServiceFactory. As a configuration
 * observer, onChange either updates send attributes in place or builds a replacement service and
 * swaps it behind the existing proxies. close tears down every registered service and then the
 * shared components.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.config.ConfigObserver;
import com.zendanix.messaging.config.ConfigurationManager;
import com.zendanix.messaging.config.DestinationReceiveAttributes;
import com.zendanix.messaging.config.DestinationSendAttributes;
import com.zendanix.messaging.config.IPropertiesManager;
import com.zendanix.messaging.config.MOMConstants.Role;
import com.zendanix.messaging.config.MOMDefaults;
import com.zendanix.messaging.config.ServiceSchema;
import com.zendanix.messaging.logging.EnterpriseLoggingFactory;
import com.zendanix.messaging.logging.MOMEventLogger;
import com.zendanix.messaging.logging.MOMMetricsCollector;
import com.zendanix.messaging.service.IMessageListener;
import com.zendanix.messaging.service.LateResponseListener;
import com.zendanix.messaging.service.Service;
import com.zendanix.messaging.service.Service.Mode;
import com.zendanix.messaging.service.Service.State;
import com.zendanix.messaging.service.TimeoutListener;
import com.zendanix.messaging.service.alert.AlertListener;
import com.zendanix.messaging.util.MessagingException;
import com.zendanix.messaging.util.MessagingException.Severity;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Registers itself with its own configuration manager during construction, so configuration
 * updates reach onChange for as long as that manager lives.
 */
public class MomBootstrap implements ConfigObserver {
    private static final Logger logger = Logger.getLogger(MomBootstrap.class);

    private CountingLoadBalancerRegistry countingLoadBalancerRegistry;
    private ConfigurationManager configurationManager;
    private AlertPublisher        alertPublisher;
    /**
     * Stays null when the property mom.connection.detectDeadlocks is false, so every use of it
     * below is guarded by a null check.
     */
    private DeadlockDetector      deadlockDetector                = null;
    private final ServiceContextResolver serviceContextResolver;

    private ServiceFactory        serviceFactory                  = null;
    private ConnectionManager     connectionManager               = null;

    /**
     * Created at field initialisation, so it already exists when the constructor hands it to the
     * service factory and the connection manager.
     */
    private ServiceRegistry       serviceRegistry                 = new ServiceRegistry();
    private DestinationManager    destinationManager;
    /**
     * Null until the first setAlertListener call, and set back to null by close.
     */
    private AlertHandler          alertHandler;
    /**
     * Endpoint name from the configuration, returned by getName and passed to every ServiceImpl
     * built here.
     */
    private String                self;

    /**
     * Creates the bootstrap from the given properties without registering a shutdown hook.
     * @param  prop properties used to initialize the configuration
     * @exception MessagingException thrown in case of error while initializing.
     */
    public MomBootstrap(Properties prop) throws MessagingException {
        this(prop, false);
    }

    /**
     * When registerShutDownHook is true, close also runs at JVM exit unless the system property
     * mom.api.disableShutdownHook is set to true.
     */
    public MomBootstrap(Properties prop, boolean registerShutDownHook) throws MessagingException {
        this.configurationManager = new ConfigurationManager(prop);

        EnterpriseLoggingFactory enterpriseLoggingFactory;
        try {
            // The logging factory is built before anything else registers with the configuration
            // manager. A failure here closes that manager before rethrowing, because the caller
            // never receives an instance it could close.
            enterpriseLoggingFactory = new EnterpriseLoggingFactory(this.configurationManager.getPropertiesManager());
        } catch (MessagingException me) {
            // release the configuration manager's timer and MBean: this bootstrap will never be closed
            this.configurationManager.closeManager();
            throw me;
        }
        // Both collectors are started from the same logging factory and are shut down again in
        // close.
        MOMMetricsCollector.start(enterpriseLoggingFactory);
        MOMEventLogger.start(enterpriseLoggingFactory);

        this.self = this.configurationManager.getEndPoint();

        this.configurationManager.addListener(this);
        this.destinationManager = new DestinationManager();
        this.serviceFactory = new ServiceFactory(this.serviceRegistry);

        // alertHandler is still null here because setAlertListener cannot run before construction
        // ends. The publisher gets its handler later through setAlertHandler.
        this.alertPublisher = new AlertPublisher(alertHandler);
        // The default "true" means the detector is created unless the property explicitly disables
        // it.
        if (this.configurationManager.getPropertiesManager().getBooleanProperty("mom.connection.detectDeadlocks", "true")) {
            deadlockDetector = new DeadlockDetector(this.alertPublisher);
        }
        this.connectionManager = new ConnectionManager(this.alertPublisher, this.configurationManager, this.serviceRegistry, deadlockDetector);
        // The detector and the connection manager need each other, so the detector gets its
        // back-reference only after the connection manager has been built with it.
        if (deadlockDetector != null) {
            deadlockDetector.setConnectionManager(this.connectionManager);
        }
        this.serviceRegistry.setConnectionManager(this.connectionManager);

        this.serviceContextResolver = new ServiceContextResolver(this.configurationManager, this.connectionManager,
                this.destinationManager, this.alertPublisher, this.deadlockDetector, serviceRegistry);

        // Sorting interval for the counting load balancers, taken from the property or from
        // MOMDefaults when the property is absent.
        final long clbRegistryInterval = this.configurationManager.getPropertiesManager().getLongProperty("mom.countingLoadBalancer.sorter.interval", MOMDefaults.DEFAULT_COUNTING_LB_SORTER_INTERVAL);
        this.countingLoadBalancerRegistry = new CountingLoadBalancerRegistry(clbRegistryInterval);

        // Boolean.getBoolean reads a JVM system property rather than the bootstrap properties, so
        // that flag wins even when the caller asked for a hook.
        if (registerShutDownHook && !Boolean.getBoolean("mom.api.disableShutdownHook")) {
            // Add shutdown hook to close MomBootstrap instance
            Runtime.getRuntime().addShutdownHook(new Thread("MOM-Shutdown") {
                @Override
                public void run() {
                    try {
                        // A shutdown hook cannot propagate exceptions, so close failures are only
                        // logged.
                        MomBootstrap.this.close();
                    }catch(MessagingException sie) {
                        logger.log(Level.WARN, "Could not close Resource(s)!", sie);
                    }
                }
            });
        }
    }

    private ServiceSchema getServiceSchema(String serviceName, Role role) throws MessagingException {
        return this.configurationManager.getServiceSchema(serviceName, role);
    }

    /**
     * Provider in SYNCHRONOUS mode. A MessagingException is logged and rethrown unchanged. Any
     * other Throwable becomes S_SERVICE_CREATION_FAILED with CRITICAL severity, and that
     * throwable's own cause becomes the cause of the new exception.
     */
    public Service getProviderService(String serviceName) throws MessagingException {
        try {
            return getService(serviceName, Role.PROVIDER, Mode.SYNCHRONOUS);
        }catch(MessagingException me) {
            logger.log(Level.WARN, me.getUniqueId() + me.getMessage(), me.getCause());
            throw me;
        }catch(Throwable e) {
            logger.log(Level.WARN, "Unable to create Provider service " + serviceName, e);
            throw new MessagingException(MessagingException.S_SERVICE_CREATION_FAILED, Severity.CRITICAL, "Unable to create Provider service " + serviceName, e.getCause());
        }
    }

    /**
     * Same error handling as the one-argument overload, with the mode chosen by the caller.
     */
    public Service getProviderService(String serviceName, Mode mode) throws MessagingException {
        try {
            return getService(serviceName, Role.PROVIDER, mode);
        }catch(MessagingException me) {
            logger.log(Level.WARN, me.getUniqueId() + me.getMessage(), me.getCause());
            throw me;
        }catch(Throwable e) {
            logger.log(Level.WARN, "Unable to create Provider service " + serviceName, e);
            throw new MessagingException(MessagingException.S_SERVICE_CREATION_FAILED, Severity.CRITICAL, "Unable to create Provider service " + serviceName, e.getCause());
        }
    }

    /**
     * Defaults to a CONSUMER in ASYNCHRONOUS mode.
     */
    public Service getService(String serviceName) throws MessagingException {
        return getService(serviceName, Mode.ASYNCHRONOUS);
    }

    /**
     * Senders are provider services in SYNCHRONOUS mode.
     */
    public Service getSenderService(String serviceName) throws MessagingException {
        return getProviderService(serviceName, Mode.SYNCHRONOUS);
    }

    /**
     * Receivers are consumer services in ASYNCHRONOUS mode, which is the same path as
     * getService(String).
     */
    public Service getReceiverService(String serviceName) throws MessagingException {
        return getService(serviceName, Mode.ASYNCHRONOUS);
    }

    public Service getConsumerService(String serviceName, Mode mode) throws MessagingException {
        return getService(serviceName, mode);
    }

    /**
     * Consumer counterpart of getProviderService, with the same wrapping of unexpected throwables
     * into S_SERVICE_CREATION_FAILED.
     */
    public Service getService(String serviceName, Mode mode) throws MessagingException {
        try {
            return getService(serviceName, Role.CONSUMER, mode);
        }catch(MessagingException me) {
            logger.log(Level.WARN, me.getUniqueId() + me.getMessage(), me.getCause());
            throw me;
        }catch(Throwable e) {
            logger.log(Level.WARN, "Unable to create Consumer service " + serviceName, e);
            throw new MessagingException(MessagingException.S_SERVICE_CREATION_FAILED, Severity.CRITICAL, "Unable to create Consumer service " + serviceName, e.getCause());
        }
    }

    /**
     * Uses double-checked registration. The unlocked isRegistered check lets repeat lookups skip
     * the lock. The second check, inside the lock on the ServiceRegistry class, stops two threads
     * from both building a ServiceImpl for the same name and role. The same lock is taken by
     * unregisterService. In every branch the caller gets a proxy from the service factory, never
     * the ServiceImpl itself.
     */
    private Service getService(String serviceName, Role role, Mode mode) throws MessagingException {
        Service service  = null;

        // The thread's context class loader is saved and restored in finally, so whatever the
        // calls below set is not left behind for the caller.
        ClassLoader prevCl = Thread.currentThread().getContextClassLoader();
        try {
            if (!this.serviceRegistry.isRegistered(serviceName, role)) {
                synchronized (ServiceRegistry.class) {
                    if (!this.serviceRegistry.isRegistered(serviceName, role)) {
                        Service newService = null;
                        newService = new ServiceImpl(serviceName, role, mode, getServiceSchema(serviceName, role),
                                                     this.countingLoadBalancerRegistry, serviceContextResolver,
                                                     this.alertPublisher, this.connectionManager, this.destinationManager, getName(),
                                                     this.configurationManager);
                        // New services are watched by the deadlock detector from the moment they
                        // are registered. unregisterService and onChange remove them again.
                        if (deadlockDetector != null) {
                            deadlockDetector.addListener(newService);
                        }
                        this.serviceRegistry.registerService(newService);
                        logger.log(Level.INFO, "Created and registered service proxy for - " + serviceName);
                    }
                }
                service = this.serviceFactory.createProxy(serviceName, role);
                if (logger.isEnabledFor(Level.DEBUG)) {
                    logger.log(Level.DEBUG, "Created " + role + " service proxy for - " + serviceName + " in " + mode + " mode");
                }
            } else {
                // On a repeat request the mode must match the registered one. For example, a
                // consumer first created in ASYNCHRONOUS mode and then requested in SYNCHRONOUS
                // mode throws S_SERVICE_ALREADY_REGISTERED.
                service = this.serviceFactory.createProxy(serviceName, role);
                if (service.getContext().getMode() != mode) {
                    throw new MessagingException(MessagingException.S_SERVICE_ALREADY_REGISTERED, Severity.CRITICAL, serviceName + " service already registered with mode - " + service.getContext().getMode());
                }
            }
        } finally {
            Thread.currentThread().setContextClassLoader(prevCl);
        }

        return service;
    }

    /**
     * Looks up an existing service without creating one. A null or empty name is rejected. When
     * both roles are registered under the name, the CONSUMER is returned. When neither is
     * registered, the result is null.
     */
    public Service getServiceReference(String serviceName) throws MessagingException {
        Service serviceImpl = null;
        Service proxy       = null;

        if ( (serviceName == null) || (serviceName.length() == 0) ) {
            throw new MessagingException(MessagingException.S_INVALID_SERVICE_DETAILS, Severity.CRITICAL, "Invalid service name ");
        }

        serviceImpl = this.serviceRegistry.getService(serviceName, Role.CONSUMER);
        if (serviceImpl == null) {
            serviceImpl = this.serviceRegistry.getService(serviceName, Role.PROVIDER);
        }

        if (serviceImpl != null) {
            proxy = this.serviceFactory.createProxy(serviceImpl.getServiceName(), serviceImpl.getRole());
        }

        return proxy;
    }

    /**
     * Builds a fresh proxy for each registered service. A service whose proxy cannot be built is
     * logged and left out, so the list can be shorter than the registry.
     */
    public List<Service> getRegisteredServices() {
        List<Service> serviceList = new LinkedList<Service>();

        Iterator<Service> iterator = this.serviceRegistry.getServices().iterator();
        while (iterator.hasNext()) {
            Service svcImpl = iterator.next();
            try {
                Service proxy = this.serviceFactory.createProxy(
                        svcImpl.getServiceName(), svcImpl.getRole());
                serviceList.add(proxy);
            } catch (MessagingException ex) {
                logger.log(Level.WARN, "Unable to create proxy for service " +
                        svcImpl.getServiceName());
                // continue with other services
            }
        }

        return serviceList;
    }

    public String getName() {
        return this.self;
    }

    /**
     * Sets alert listener,
     * @param listener AlertListener instance
     * @exception MessagingException thrown if AlertListener is null.
     */
    public synchronized void setAlertListener(AlertListener listener) throws MessagingException {
        if(listener==null) {
            throw new MessagingException(MessagingException.S_INVALID_ALERT_LISTENER, Severity.WARNING, "AlertListener is null");
        }

        if (alertHandler==null) {
            IPropertiesManager propertiesManager = this.configurationManager.getPropertiesManager();
            alertHandler = new AlertHandler(listener, propertiesManager.getIntProperty("mom.alert.poolMinSize", MOMDefaults.DEFAULT_ALERT_POOL_MIN_SIZE), propertiesManager.getIntProperty("mom.alert.poolMaxSize", MOMDefaults.DEFAULT_ALERT_POOL_MAX_SIZE), propertiesManager.getIntProperty("mom.alertPool.queueSize", MOMDefaults.DEFAULT_ALERT_POOL_QUEUE_SIZE), propertiesManager.getBooleanProperty("mom.alertPool.allowCoreThreadTimeOut", "false"), propertiesManager.getLongProperty("mom.alertPool.keepAliveTimeMillis",MOMDefaults.DEFAULT_ALERT_POOL_KEEPALIVE), propertiesManager.getBooleanProperty("mom.alert.callerFallback", MOMDefaults.DEFAULT_ALERT_POOL_CALLER_FALLBACK.toString()));
            alertHandler.setDaemon(true);
            alertHandler.start();
        }

        alertHandler.setAlertListener(listener);
        alertPublisher.setAlertHandler(alertHandler);
    }

    /**
     * Returns the alert listener, or null if no alert handler is set.
     */
    public AlertListener getAlertListener() {
        if (alertHandler !=null)
            return alertHandler.getAlertListener();
        return null;
    }

    /**
     * Handles configuration updates. updateList holds changed service names, and a registered
     * service is affected when its consumer or producer service name is in the list. For each
     * affected service, it either updates send attributes in place or builds a replacement that
     * inherits the old service's listeners and running state. The replacement is then swapped into
     * the existing invocation handler, so proxies already handed out reach it. Any Throwable
     * escaping the loop is logged at INFO and not rethrown, and the class loader is restored in
     * finally.
     */
    public synchronized void onChange(List<String> updateList) {
        boolean trace = logger.isEnabledFor(Level.DEBUG);
        ClassLoader prevCl = Thread.currentThread().getContextClassLoader();
        try {
            if(trace) logger.log(Level.DEBUG, " Update list size "+updateList.size());
            // Recreate services that work under connections in the updateList
            // so that the updates are reflected in the new service instance.
            Iterator<Service> svcIt = this.serviceRegistry.iterator();
            while(svcIt.hasNext()) {
                Service svc = svcIt.next();

                if(trace) logger.log(Level.DEBUG, " onChange : Service under change "+svc.getServiceName() +" - "+svc.getState());

                boolean consumerPresent = updateList.contains((svc.getContext().getConsumerServiceName())),
                        producerPresent = updateList.contains((svc.getContext().getProducerServiceName()));

                // Check if the next update has anything to do with this service instance
                if(!consumerPresent && !producerPresent) continue;

                final String serviceName = svc.getContext().getServiceName();
                final Mode mode = svc.getContext().getMode();
                final Role role = svc.getContext().getRole();
                final State state = svc.getState();
                logger.log(Level.WARN, "onChange : - Original state "+state);

                // Get the listeners from old instance
                IMessageListener registeredListener = svc.getListener();
                LateResponseListener lateListener = svc.getLateResponseListener();
                TimeoutListener timeoutListener = svc.getContext().getTimeoutListener();

                // Build the new service instance
                ServiceSchema svcSchema = getServiceSchema(serviceName, role);
                try {
                    // No point recreating the service if only attributes that can be updated in place changed.
                    boolean attribChange = checkAndUpdateAttributeChanges(svc.getContext().getConsumerServiceSchema(), svcSchema);
                    if (attribChange) {
                        continue;
                    }

                    Service service = new ServiceImpl(serviceName, role, mode, svcSchema, this.countingLoadBalancerRegistry,
                            this.serviceContextResolver, this.alertPublisher, this.connectionManager, this.destinationManager, getName(),
                            this.configurationManager);

                    // Unlike getService, the replacement is created here explicitly, before
                    // listeners are attached and before it is started.
                    service.create();
                    if(trace) logger.log(Level.DEBUG, "onChange : Created new service "+serviceName);
                    if (registeredListener != null) {
                        service.setListener(registeredListener);
                        if(trace) logger.log(Level.DEBUG, "onChange : Setting listener for "+serviceName);
                    }
                    if (lateListener != null) {
                        service.setLateResponseListener(lateListener);
                        if(trace) logger.log(Level.DEBUG, "onChange : Setting late listener for "+serviceName);
                    }

                    if (timeoutListener != null) {
                        service.setTimeoutListener(timeoutListener);
                        if(trace) logger.log(Level.DEBUG, "onChange : Setting timeout listener for "+serviceName);
                    }

                    if(trace) logger.log(Level.DEBUG, "onChange : Original state is "+state);
                    // The replacement is started only if the old service was RUNNING, so a stopped
                    // service stays stopped after a configuration change.
                    if(state==State.RUNNING) {
                        service.start();

                        if(trace) logger.log(Level.DEBUG, "Started service "+serviceName);
                    }else {
                        if(trace) logger.log(Level.WARN, "onChange : Service not started - "+serviceName);
                    }

                    // Use the service factory in MomBootstrap to set the delegate
                    // so that future instances get the same one
                    ServiceInvocationHandler handler = this.serviceFactory.getInvocationHandler(serviceName, role);
                    if (this.deadlockDetector != null) this.deadlockDetector.addListener(service);
                    // The delegate is swapped before the old service is stopped, so proxy calls
                    // move to the new instance rather than failing against a destroyed one.
                    Service prevService = handler.getAndSetNewDelegate(service);
                    this.serviceRegistry.registerService(service);
                    // A failure while tearing down the old instance is only logged. The new
                    // service remains registered and in use.
                    try {
                        if (this.deadlockDetector != null) this.deadlockDetector.removeListener(prevService);
                        prevService.stop();
                        prevService.destroy();
                    }catch(Exception e) {
                        logger.log(Level.WARN, "onChange : Exception in destroying old service");
                    }
                }catch(Exception e) {
                    logger.log(Level.WARN, "onChange : Could not create a new service ", e);
                    e.printStackTrace();
                }
            }
        }catch(Throwable e) {
            logger.log(Level.INFO, "Exception on onChange", e);
        }finally {
            Thread.currentThread().setContextClassLoader(prevCl);
        }
    }

    /**
     * Returns true only when both schemas are non-null, the binding attributes and service
     * attributes are equal, the listed send-side fields match, and the receive-side fields match.
     * When the send side qualifies, its time-to-live, its unit, its priority and its delivery mode
     * are copied into the old schema's live attributes. That copy happens before the receive side
     * is checked, so it stays even when the method then returns false.
     */
    private boolean checkAndUpdateAttributeChanges(ServiceSchema svcSchema, ServiceSchema newSvcSchema) {
        if (svcSchema != null && newSvcSchema !=null) {
            //  If the change is not in attributes then it is not a case of update
            if (!svcSchema.getBindingAttributes().equals(newSvcSchema.getBindingAttributes()))
                return false;

            if (!svcSchema.getServiceAttributes().equals(newSvcSchema.getServiceAttributes()))
                return false;

            DestinationSendAttributes dsAttrs = svcSchema.getServiceAttributes().getServiceOptions().getDestSendAttrs();
            DestinationSendAttributes newDSAttrs =  newSvcSchema.getServiceAttributes().getServiceOptions().getDestSendAttrs();

            // Besides the whole-object comparisons above, the infrastructure, the destination, the
            // producer thread bounds, the acknowledgement mode, the transacted flag and the retry
            // settings are compared one by one. A difference in any of them means the service must
            // be rebuilt.
            if (!svcSchema.getServiceAttributes().getInfrastructure().equals(newSvcSchema.getServiceAttributes().getInfrastructure()) ||
                    !dsAttrs.getDestination().equals(newDSAttrs.getDestination()) ||
                    (dsAttrs.getMinProducerThreadCount() !=  newDSAttrs.getMinProducerThreadCount()) ||
                    (dsAttrs.getMaxProducerThreadCount() !=  newDSAttrs.getMaxProducerThreadCount()) ||
                     dsAttrs.getAckMode() !=  newDSAttrs.getAckMode() ||
                    (dsAttrs.isTransacted() != newDSAttrs.isTransacted()) ||
                    dsAttrs.getRetryCount() != newDSAttrs.getRetryCount() ||
                    dsAttrs.getRetryIntervalInMilliSeconds() != newDSAttrs.getRetryIntervalInMilliSeconds())
                return false;

            // These attributes are updated in place without recreating the service.
            dsAttrs.setTimeToLive(newDSAttrs.getTimeToLive());
            dsAttrs.setTimeToLiveUnit(newDSAttrs.getTimeToLiveUnit());
            dsAttrs.setPriority(newDSAttrs.getPriority());
            // The delivery mode is passed through toString because the setter takes a string.
            dsAttrs.setDeliveryMode(newDSAttrs.getDeliveryMode().toString());
        }

        // A missing old or new schema always means rebuild.
        if (svcSchema == null || newSvcSchema == null)
            return false;

        DestinationReceiveAttributes drAttrs = svcSchema.getServiceAttributes().getServiceOptions().getDestReceiveAttrs();
        DestinationReceiveAttributes newDRAttrs = newSvcSchema.getServiceAttributes().getServiceOptions().getDestReceiveAttrs();

        // The receive side qualifies only if the destination, the consumer thread bounds, the
        // transacted flag and the selector are unchanged. Objects.equals lets two null selectors
        // count as equal. For example, a change of priority alone returns true, while raising the
        // max consumer threads from 5 to 10 returns false and the service is recreated.
        if (drAttrs.getDestination().equals(newDRAttrs.getDestination()) &&
            (drAttrs.getMinConsumerThreadCount() ==  newDRAttrs.getMinConsumerThreadCount()) &&
            (drAttrs.getMaxConsumerThreadCount() ==  newDRAttrs.getMaxConsumerThreadCount()) &&
            (drAttrs.isTransacted() == newDRAttrs.isTransacted()) &&
            Objects.equals(drAttrs.getSelector(), newDRAttrs.getSelector()))
            return true;
        else return false;
    }

    /**
     * Passes schema definitions to the configuration manager, which getServiceSchema reads when
     * services are built.
     */
    public void loadServiceDefinitions(InputStream inputStream) throws MessagingException {
        this.configurationManager.loadServiceSchemas(inputStream);
    }

    /**
     * Package-private access to the current alert handler, which is null before setAlertListener
     * is called and after close.
     */
    AlertHandler getAlertHandler() {
        return this.alertHandler;
    }

    /**
     * Unregister the service held in the service registry for the service named and of the serviceRole
     * @param serviceName
     * @param serviceRole
     * @throws MessagingException when there is no service registered with the name and role
     */
    public void unregisterService(String serviceName, Role serviceRole) throws MessagingException {
        Service service = this.serviceRegistry.getService(serviceName, serviceRole);
        if (service != null) {
            unregisterService(service);
        } else {
            throw new MessagingException(MessagingException.S_SERVICE_NOT_REGISTERED, Severity.CRITICAL, serviceName + " Service is not registered");
        }
    }

    /**
     * Unregister the passed service instance
     * @param service
     * @throws MessagingException when the service is not registered
     */
    public void unregisterService(Service service) throws MessagingException {
        // Holds the same class-level lock as service creation, so a service cannot be registered
        // and unregistered at the same time.
        synchronized (ServiceRegistry.class) {
            if (service == null) throw new IllegalArgumentException("Cannot operate on null service");

            if (!this.serviceRegistry.isRegistered(service.getServiceName(), service.getRole()))
              throw new MessagingException(MessagingException.S_SERVICE_NOT_REGISTERED, Severity.CRITICAL, service.getServiceName() + " Service is not registered");

            // Only a RUNNING service is stopped first, but every service is destroyed.
            if (service.getState() == State.RUNNING) {
                service.stop();
            }
            service.destroy();
            if (this.deadlockDetector != null) this.deadlockDetector.removeListener(service);

            try {
                this.serviceRegistry.unRegisterService(service);
            } catch (MessagingException me) {
                logger.log(Level.WARN, me.getUniqueId() + me.getMessage(), me);
                throw me;
            }
            // Removing the handler means a later getService for this name and role builds a new
            // handler instead of reusing a stale delegate.
            this.serviceFactory.removeHandler(service.getServiceName(), service.getRole());
        }
    }

    /**
     * Clears all the connection, service and handler factory instance
     * @throws MessagingException
     */
    public synchronized void close() throws MessagingException {
        ClassLoader prevCl = Thread.currentThread().getContextClassLoader();
        try {
            Iterator<Service> it = this.serviceRegistry.getServices().iterator();
            while(it.hasNext()) {
                Service service = it.next();
                if (service.getState() == State.RUNNING) {
                    service.stop();
                }
                service.destroy();
                try {
                    this.serviceRegistry.unRegisterService(service);
                } catch (MessagingException me) {
                    logger.log(Level.WARN, me.getUniqueId() + me.getMessage(), me);
                    throw me;
                }
            }
            this.serviceFactory.close();
            this.connectionManager.close();
            // After close, getConnectionManager returns null.
            this.connectionManager = null;
            this.destinationManager.cleanUp();
            if(alertHandler!=null)
                alertHandler.cancel();

            this.configurationManager.closeManager();
            this.countingLoadBalancerRegistry.close();
            MOMMetricsCollector.close();
            MOMEventLogger.close();
        }catch(Throwable e) {
            logger.log(Level.WARN, "Unable to close MomBootstrap " + getName(), e);
            throw new MessagingException(MessagingException.S_SVCMGR_CLOSE_FAILED, Severity.MINOR, "Unable to close MomBootstrap " + e.getMessage(), e.getCause());
        }finally {
            // Done in finally, so even a failed close leaves no alert handler and getAlertListener
            // returns null.
            this.alertHandler = null;
            Thread.currentThread().setContextClassLoader(prevCl);
        }

        logger.log(Level.DEBUG, "MomBootstrap close");
    }

    public CountingLoadBalancerRegistry getCountingLoadBalancerRegistry() {
        return countingLoadBalancerRegistry;
    }

    public ConfigurationManager getConfigurationManager() {
        return configurationManager;
    }

    public AlertPublisher getAlertPublisher() {
        return alertPublisher;
    }

    public ServiceContextResolver getServiceContextResolver() {
        return serviceContextResolver;
    }

    /**
     * Shared with this class's own lookups, so proxies created through it use the same handlers
     * that onChange updates.
     */
    public ServiceFactory getServiceFactory() {
        return serviceFactory;
    }

    /**
     * Null once close has run.
     */
    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public ServiceRegistry getServiceRegistry() {
        return serviceRegistry;
    }

    public DestinationManager getDestinationManager() {
        return destinationManager;
    }
}

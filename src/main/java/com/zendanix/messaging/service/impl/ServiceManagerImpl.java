/*
 * Implements ServiceManager as a thin facade. The constructor builds a MomBootstrap from the given
 * properties, and every method forwards to it, covering service lookup, registration, alerts,
 * configuration and access to the internal managers. Convenience getters fix the mode:
 * getService(name) and getReceiverService use ASYNCHRONOUS through getService, while
 * getSenderService uses SYNCHRONOUS through getProviderService. A JVM shutdown hook closes the
 * ServiceManager unless it is disabled.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.config.ConfigurationManager;
import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.config.ServiceSchema;
import com.zendanix.messaging.service.Service;
import com.zendanix.messaging.service.ServiceManager;
import com.zendanix.messaging.service.alert.AlertListener;
import com.zendanix.messaging.util.MessagingException;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ServiceManagerImpl extends ServiceManager {
	

	private static final Logger logger = 
			Logger.getLogger(ServiceManagerImpl.class.getName());

	private MomBootstrap momBootstrap;

	/**
	 * The bootstrap must exist before self is set, because the name comes from it.
	 */
	public ServiceManagerImpl(Properties prop) throws MessagingException {
		momBootstrap = new MomBootstrap(prop);
		self = momBootstrap.getName();

		// Boolean.getBoolean reads the system property mom.api.disableShutdownHook; only the value
		// true skips registering the hook.
		if(!(Boolean.getBoolean("mom.api.disableShutdownHook"))) {
			Runtime.getRuntime().addShutdownHook(new Thread("MOM-Shutdown") {
				@Override
				public void run() {
					try {
						// Calls the static ServiceManager.close, not closeManager; a failure here
						// is only logged as a warning.
						ServiceManager.close();
					} catch (MessagingException sie) {
						logger.log(Level.WARN, "Could not close Resource(s)!", sie);
					}
				}
			});
		}
	}
	
	private ServiceSchema getServiceSchema(String serviceName,MOMConstants.Role role) throws MessagingException {
		return momBootstrap.getConfigurationManager().getServiceSchema(serviceName,role);
	}

	@Override
	public Service getProviderService(String serviceName) throws MessagingException {
		return momBootstrap.getProviderService(serviceName);
	}

	@Override
	public Service getProviderService(String serviceName, Service.Mode mode) throws MessagingException {
		return  momBootstrap.getProviderService(serviceName, mode);
	}
	
	@Override
	public Service getService(String serviceName) throws MessagingException {
		// Defaults to ASYNCHRONOUS mode.
		return getService(serviceName, Service.Mode.ASYNCHRONOUS);
	}
	
	@Override
	public Service  getSenderService(String serviceName) throws MessagingException {
		// A sender is a provider service in SYNCHRONOUS mode.
		return getProviderService(serviceName, Service.Mode.SYNCHRONOUS);
	}

	@Override
	public Service  getReceiverService(String serviceName) throws MessagingException {
		// A receiver is the asynchronous service, the same as getService(name).
		return getService(serviceName, Service.Mode.ASYNCHRONOUS);
	}

	@Override
	public Service  getConsumerService(String serviceName, Service.Mode mode) throws MessagingException {
		return getService(serviceName, mode);
	}
	
	@Override
	public Service getService(String serviceName, Service.Mode mode) throws MessagingException {
		return momBootstrap.getService(serviceName, mode);
	}
	
	@Override
	public Service getServiceReference(String serviceName) throws MessagingException {
		return momBootstrap.getServiceReference(serviceName);
	}
	
	@Override
	public List<Service> getRegisteredServices() {
		return momBootstrap.getRegisteredServices();
	}
	
	@Override
	public String getName() {
		return momBootstrap.getName();
	}
	
	@Override
	public void setAlertListener(AlertListener listener) throws MessagingException {
		momBootstrap.setAlertListener(listener);
	}

	@Override
	public AlertListener getAlertListener() {
		return momBootstrap.getAlertListener();
	}


	/**
	 * Deprecated, but it still forwards the change list to the bootstrap.
	 */
	@Deprecated
	public void onChange(List<String> updateList) {
		momBootstrap.onChange(updateList);
	}

	@Override
	public void loadServiceDefinitions(InputStream inputStream)
			throws MessagingException {
		momBootstrap.loadServiceDefinitions(inputStream);
	}

	/**
	 * Package-private, so only classes in this package reach the alert handler.
	 */
	AlertHandler getAlertHandler() {
		return momBootstrap.getAlertHandler();
	}

	@Override
	public void unregisterService(String serviceName, MOMConstants.Role serviceRole)
			throws MessagingException {
		momBootstrap.unregisterService(serviceName, serviceRole);
	}

	@Override
	public void unregisterService(Service service) throws MessagingException {
		momBootstrap.unregisterService(service);
	}

	@Override
	public ConfigurationManager getConfigurationManager() {
		return momBootstrap.getConfigurationManager();
	}
	
	public AlertPublisher getAlertPublisher() {
		return momBootstrap.getAlertPublisher();
	}
	
	public ServiceFactory getServiceFactory() {
		return momBootstrap.getServiceFactory();
	}

	public ServiceContextResolver getServiceContextResolver() {
		return momBootstrap.getServiceContextResolver();
	}
	

	public ConnectionManager getConnectionManager() {
		return momBootstrap.getConnectionManager();
	}

	public ServiceRegistry getServiceRegistry() {
		return momBootstrap.getServiceRegistry();
	}
	
	public DestinationManager getDestinationManager() {
		return momBootstrap.getDestinationManager();
	}
	
	public MomBootstrap getMomBootstrap() {
		return momBootstrap;
	}

	/**
	 * Drops the bootstrap after closing it, so this instance must not be used afterwards: every
	 * forwarding method would then find no bootstrap.
	 */
	public void closeManager() throws MessagingException {
		momBootstrap.close();
		momBootstrap = null;
	}



}

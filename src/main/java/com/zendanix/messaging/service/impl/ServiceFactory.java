/*
 * Hands out dynamic proxies for registered services, with one shared ServiceInvocationHandler per
 * service name and role. createProxy first requires the service to be in the ServiceRegistry, then
 * reuses or creates the handler. Every proxy for the same key therefore forwards to whatever
 * delegate that handler currently holds.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.service.Service;
import com.zendanix.messaging.util.MessagingException;

import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {

	/**
	 * Keyed by ServiceRegistry.createKey(name, role); entries stay until removeHandler or close.
	 */
	private ConcurrentHashMap<String, ServiceInvocationHandler> handlers = 
			new ConcurrentHashMap<String, ServiceInvocationHandler>();
	
	private ServiceRegistry serviceRegistry;

	public ServiceFactory(ServiceRegistry serviceRegistry) {
		this.serviceRegistry = serviceRegistry;
	}

	public Service createProxy(String serviceName, MOMConstants.Role role) throws MessagingException {
		Service service = serviceRegistry.getService(serviceName, role);
		if (service == null) {
			throw new MessagingException(MessagingException.S_SERVICE_NOT_REGISTERED, MessagingException.Severity.CRITICAL,
					serviceName + " Service is not registered");
		}
		ServiceInvocationHandler handler = getInvocationHandler(serviceName,role);
		if (handler == null) {
			handler = new ServiceInvocationHandler(service);
			String key = ServiceRegistry.createKey(serviceName, role);
			// putIfAbsent settles a race between concurrent callers: the loser drops its new
			// handler and uses the one already stored, so all proxies for a key share one handler.
			ServiceInvocationHandler prior = handlers.putIfAbsent(key, handler);
			if (prior != null) {
				handler = prior;
			}
		}
		// A new proxy is made on every call. It implements Service and Comparable and routes every
		// call through the shared handler.
		return (Service) Proxy.newProxyInstance(Service.class
				.getClassLoader(), new Class[] { Service.class, Comparable.class },
				handler);
	}

	public ServiceInvocationHandler getInvocationHandler(String id, MOMConstants.Role role) {
		String key = ServiceRegistry.createKey(id, role);
		return handlers.get(key);
	}

	public void close() {
		handlers.clear();
	}

	public void removeHandler(String serviceName, MOMConstants.Role role) {
		String key = ServiceRegistry.createKey(serviceName, role);
		handlers.remove(key);
	}

}

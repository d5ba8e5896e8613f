/*
 * Forwards each proxy call to a Service delegate held in an AtomicReference, so
 * getAndSetNewDelegate can replace the target for all existing proxies at once without recreating
 * them. Failures reach the caller as MessagingException. An exception thrown by the delegate is
 * rethrown as is when it already is one and wrapped otherwise, and other reflective failures are
 * wrapped too.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.service.Service;
import com.zendanix.messaging.util.MessagingException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ServiceInvocationHandler implements InvocationHandler{

	private static final Logger logger = 
			Logger.getLogger(ServiceRegistry.class.getName());
	
	private AtomicReference<Service> delegateRef = null;
	
	/**
	 * Used only in log messages; updated when the delegate is swapped.
	 */
	private String serviceName;
	
	ServiceInvocationHandler(Service delegate) {
		delegateRef = new AtomicReference<Service>(delegate);
		serviceName = delegate.getServiceName();
		logger.log(Level.DEBUG,"Created Handler for service "  + serviceName);
	}
	
	
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Object retVal = null;
		try {
			if (logger.isEnabledFor(Level.DEBUG)) {
				logger.log(Level.DEBUG, "Proxy - " +
						serviceName + "- Calling " + method.getName() + " with args length " + 		
							(args != null ? args.length : 0));
			}
			// The delegate is read on each call, so a swap takes effect at the next invocation.
			retVal = method.invoke(getDelegate(), args);
		} catch (InvocationTargetException ite) {
			logger.log(Level.DEBUG,"Exception in Proxy Invoke " + ite.getTargetException().getMessage());
			Throwable e = ite.getCause();
			// Only causes that are not MessagingException are wrapped. A MessagingException from
			// the delegate passes through unchanged, and because it is thrown from a catch clause,
			// the Throwable handler below does not catch it again.
			if (e != null && !(e instanceof MessagingException)) {
				e = ite.getTargetException();
				throw new MessagingException(
						MessagingException.S_METHOD_INVOCATION_FAILED, MessagingException.Severity.CRITICAL,
						"Error processing " + method.getName(), e);
			} else {
				throw e;
			}
		} catch (Throwable e) {
			throw new MessagingException(
					MessagingException.S_METHOD_INVOCATION_FAILED, MessagingException.Severity.CRITICAL,
					"Error processing " + method.getName(), e);
		}
		
		return retVal;
	}

	Service getDelegate() {
		return delegateRef.get();
	}

	/**
	 * Swaps atomically and returns the previous delegate; calls already inside method.invoke keep
	 * using the old one.
	 */
	Service getAndSetNewDelegate(Service delegate) {
		logger.log(Level.WARN, "Before swapping the service "  + delegate.getServiceName());
		Service prevService = delegateRef.getAndSet(delegate);
		logger.log(Level.WARN, "After swapping the service "  + prevService.getServiceName());
		serviceName = delegate.getServiceName();
		return prevService;
	}

}

package com.zendanix.messaging.config;

import com.zendanix.messaging.util.MessagingException;

import java.util.Collection;

/**
 * Provides an interface for any class that can be used to provide configuration
 * information.
 *
 */
interface Configurable {
	
    /**
	 * Get a service by its service name, it can be a producer or a consumer
	 * 
	 * @param serviceName - binding service name
	 * @param role - the role
	 * 
	 * @return the service bindings
	 * 
	 * @throws MessagingException
	 */
	ServiceBindings getServiceBindings(String serviceName, MOMConstants.Role role) throws MessagingException;

			
	/**
	 * Check if any changes have been done
	 * 
	 * @param bindingNames List with binding names
	 * 
	 * @return the service bindings
	 *
	 * @throws MessagingException
	 */		
	ServiceBindings checkForUpdates(Collection<String> bindingNames) throws MessagingException;
	
	/**
	 * Check if XML file is readonly
	 * 
	 * @return boolean - true / false
	 */		
	boolean isReadOnlyXML();
	
			
	/** 
	 * Is the service available 
	 * 
	 * @return boolean - available
	 * 
	 * @throws MessagingException
	 */
	boolean isAvailable() throws MessagingException;
}

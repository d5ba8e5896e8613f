package com.zendanix.messaging.config;

import com.zendanix.messaging.config.MOMConstants.Role;
import com.zendanix.messaging.util.MessagingException;

import java.util.Collection;

/**
 * Supplies service bindings for a named service and role. checkForUpdates returns new bindings
 * only when the current config for the given services is stale. isAvailable reports whether
 * updating is supported, separately from isReadOnly.
 */
public interface IConfigurator {
    /**
     * Get Service bindings
     * 
     * @param serviceName
     *            name of a service to bind
     * @param role
     *            service role: producer/consumer
     * @return service bindings
     * @throws MessagingException
     */
    ServiceBindings getServiceBindings(String serviceName, Role role) throws MessagingException;

    /**
     * Check configuration for changes
     * 
     * @param serviceNames
     *            a collection of the service names to check for stale config
     * @return Return the new config only if the current config is stale
     * @throws MessagingException
     */
    ServiceBindings checkForUpdates(final Collection<String> serviceNames) throws MessagingException;

    /**
     * Check if configurator supports updating of configuration
     * 
     * @return True if configurator supports updating of configuration
     */
    boolean isAvailable();

    /**
     * Check if configurator is read-only
     * 
     * @return True if configurator is read-only
     */
    boolean isReadOnly();

    /**
     * Get the name of the configurator
     * 
     * @return Configurator name
     */
    String getName();

}

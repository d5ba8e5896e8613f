package com.zendanix.messaging.config;

import com.zendanix.messaging.util.MessagingException;

import java.util.Map;

/**
 * Aggregable Configurator interface
 */
public interface IAggregableConfigurator {

    /**
     * Get information about infrastructures
     *
     * @return map of aggregable BindingAttributes (id, BindingAttributes)
     * @throws MessagingException
     */
    Map<String, BindingAttributes> getInfrastructures() throws MessagingException;

    /**
     * Get information about services
     *
     * @return map of ServiceAttributes with assigned bindings (id, ServiceAttributes)
     * @throws MessagingException
     */
    Map<String, ServiceAttributes> getServices() throws MessagingException;

    /**
     * Check for modifications
     *
     * @return true if resource was modified since previous check, else false
     */
    boolean checkIfModified();
}

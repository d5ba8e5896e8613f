/*
 * Pairs the infrastructure map with the service map built by a configurator, both keyed by name,
 * and stores the maps as given without copying them. Equality and hashing are delegated to the two
 * maps.
 */
package com.zendanix.messaging.config;

import java.util.Map;

/**
 * This Pojo is a holder for service specific attributes and its infrastructure..
 */

public class ServiceBindings {

    Map<String, ServiceAttributes> serviceAttributes;
    Map<String, BindingAttributes> bindingAttributes;

    public ServiceBindings(Map<String, BindingAttributes> bindAttrs, Map<String, ServiceAttributes> svcAttrs) {
        bindingAttributes = bindAttrs;
        serviceAttributes = svcAttrs;
    }

    public Map<String, BindingAttributes> getBindingAttributes() {
        return bindingAttributes;
    }

    public Map<String, ServiceAttributes> getServiceAttributes() {
        return serviceAttributes;
    }

    @Override
    public boolean equals(Object other) {
        if ( other == this ) return true;
        if (!(other instanceof ServiceBindings)) return false;

        ServiceBindings svcBindings = (ServiceBindings) other;
        // Equal when both maps hold equal entries, which in turn relies on
        // ServiceAttributes.equals and the equals of BindingAttributes.
        return serviceAttributes.equals(svcBindings.serviceAttributes) &&
                bindingAttributes.equals(svcBindings.bindingAttributes);
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // The two map hashes are multiplied, so an empty map (hash 0) makes the whole hash 0.
        hash *= null == serviceAttributes ? 1 : serviceAttributes.hashCode();
        hash *= null == bindingAttributes ? 1 : bindingAttributes.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return "ServiceBindings{" +
                "bindingAttributes=" + bindingAttributes +
                ", serviceAttributes=" + serviceAttributes +
                '}';
    }
}

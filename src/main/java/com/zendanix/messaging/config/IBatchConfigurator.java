package com.zendanix.messaging.config;

import com.zendanix.messaging.util.MessagingException;

/**
 * Batch Configurator interface
 */
public interface IBatchConfigurator extends IConfigurator {

    /**
     * Gets service bindings.
     * This method works on pre-loaded data.
     *
     * @return Service bindings
     * @throws MessagingException
     */
    ServiceBindings getServiceBindings() throws MessagingException;

    /**
     * Configurator was already loaded
     *
     * @return true if configurator was already loaded
     */
    boolean isRead();
}

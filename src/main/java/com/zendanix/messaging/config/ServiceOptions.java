/*
 * Holds a service's send, receive and listener-stopping settings together with three flags, and is
 * compared as part of ServiceAttributes. Both equals and hashCode call methods on all three
 * attribute objects, so those must be non-null for either to work.
 */
package com.zendanix.messaging.config;

import java.io.Serializable;

/**
 * This pojo is holder of send and receive destinations related options
 */

public class ServiceOptions implements Serializable {

    //Ensure that any changes made to this class do not break Serialization
    private static final long serialVersionUID = 7545472295622776149L;
    private DestinationSendAttributes destSendAttrs;
    private ListenerStoppingAttributes listenerStoppingAttributes;
    private DestinationReceiveAttributes destReceiveAttrs;
    /**
     * The initial false is always overwritten by the constructor.
     */
    private boolean supportJMSProperties = false;
    private boolean atLeastOneAvailable;
    private boolean noLocal;

    public ServiceOptions(DestinationSendAttributes destSendAttrs, DestinationReceiveAttributes destReceiveAttrs,
            boolean supportJMSProperties, boolean atLeastOneAvailable, boolean noLocal,
            ListenerStoppingAttributes listenerStoppingAttributes) {
        this.destReceiveAttrs = destReceiveAttrs;
        this.destSendAttrs = destSendAttrs;
        this.supportJMSProperties = supportJMSProperties;
        this.atLeastOneAvailable = atLeastOneAvailable;
        this.noLocal = noLocal;
        this.listenerStoppingAttributes = listenerStoppingAttributes;
    }

    public boolean equals(Object other) {
        if ( other == this ) return true;
        if (!(other instanceof ServiceOptions)) return false;

        ServiceOptions svcOpt = (ServiceOptions) other;
        // All six fields must match, and the attribute objects are compared with their own equals.
        return destSendAttrs.equals(svcOpt.destSendAttrs) &&
                listenerStoppingAttributes.equals(svcOpt.listenerStoppingAttributes) &&
                destReceiveAttrs.equals(svcOpt.destReceiveAttrs) &&
                supportJMSProperties == svcOpt.supportJMSProperties &&
                atLeastOneAvailable == svcOpt.atLeastOneAvailable &&
                noLocal == svcOpt.noLocal;
    }

    public int hashCode() {
        int hash = 1;
        // Flags are added and component hashes multiplied in turn. With noLocal true, send hash 3,
        // supportJMSProperties false, receive hash 5, atLeastOneAvailable true and stopping hash
        // 7, the steps give 2, 6, 6, 30, 31 and finally 217.
        hash += noLocal ? 1 : 0;
        hash *= destSendAttrs.hashCode();
        hash += supportJMSProperties ? 1 : 0;
        hash *= destReceiveAttrs.hashCode();
        hash += atLeastOneAvailable ? 1 : 0;
        hash *= listenerStoppingAttributes.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        // The format is send/receive/stopping/supportJMSProperties/atLeastOneAvailable/noLocal.
        str.append(destSendAttrs).append("/");
        str.append(destReceiveAttrs).append("/");
        str.append(listenerStoppingAttributes).append("/");
        str.append(supportJMSProperties).append("/");
        str.append(atLeastOneAvailable).append("/");
        str.append(noLocal);
        return str.toString();
    }

    public ListenerStoppingAttributes getListenerStoppingAttributes() {
        return listenerStoppingAttributes;
    }

    public DestinationReceiveAttributes getDestReceiveAttrs() {
        return destReceiveAttrs;
    }

    public DestinationSendAttributes getDestSendAttrs() {
        return destSendAttrs;
    }

    public boolean isSupportJMSProperties() {
        return supportJMSProperties;
    }

    public boolean isAtLeastOneAvailableOnStartup() {
        // Returns the atLeastOneAvailable flag passed to the constructor.
        return atLeastOneAvailable;
    }

    public boolean isNoLocal() {
        return noLocal;
    }

}

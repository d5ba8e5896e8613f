package com.zendanix.messaging.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This Pojo is a holder for service specific attributes and its infrastructure..
 */

public class ServiceSchema implements Serializable {

    //Ensure that any changes made to this class do not break Serialization
    private static final long serialVersionUID = 7545472295622773451L;

    private String serviceName;
    private ServiceAttributes svcAttributes;
    //A service can have several infrastructures
    private List<BindingAttributes> bindingAttributes = new ArrayList<BindingAttributes>(4);

    public ServiceSchema(String svcName, ServiceAttributes svcAttrs, List<BindingAttributes> bindAttrs) {
        serviceName = svcName;
        svcAttributes = svcAttrs;
        bindingAttributes = bindAttrs;
    }

    public ServiceAttributes getServiceAttributes() {
        return svcAttributes;
    }

    public String getServiceName() {
        return serviceName;
    }

    public List<BindingAttributes> getBindingAttributes() {
        return bindingAttributes;
    }

    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append(serviceName).append("/");
        str.append(svcAttributes).append("/");
        // Each binding is followed by "-", e.g. "svc/attrs/b1-b2-". A null list throws here.
        for (BindingAttributes bAttr : bindingAttributes)
            str.append(bAttr).append("-");
        return str.toString();
    }

}

package com.zendanix.messaging.service.jaxbparsing;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * in the com.zendanix.messaging.service.jaxbparsing package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML content 
 * can consist of schema derived interfaces and classes 
 * representing the binding of schema type definitions, 
 * element declarations and model groups.  Factory methods 
 * for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.zendanix.messaging.service.jaxbparsing
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ServiceException.StackTrace }
     * 
     */
    public ServiceException.StackTrace createServiceExceptionXMLStackTrace() {
        // Each factory returns an empty instance from the no-arg constructor. All fields stay null
        // until they are set or unmarshalled.
        return new ServiceException.StackTrace();
    }

    /**
     * Create an instance of {@link StackElem }
     * 
     */
    public StackElem createStackElem() {
        return new StackElem();
    }

    /**
     * Create an instance of {@link ServiceException }
     * 
     */
    public ServiceException createServiceExceptionXML() {
        // The result has no stackTrace even though that element is marked required.
        return new ServiceException();
    }

    /**
     * Create an instance of {@link Method }
     * 
     */
    public Method createMethod() {
        return new Method();
    }

}

package com.zendanix.messaging.util;

/**
 *  End user exception class. This indicates that an external override via
 *  property files has not been properly specified.
 */
public class PropertyNotFoundException extends Exception
{
    /**
     * The property name is kept apart from the message so callers can read it without parsing
     * text. It may be null.
     */
    String property;

    public PropertyNotFoundException(String property)
    {
        super("MOM external configuration property not found: " + property);
        this.property = property;
    }

    /**
     *  Returns the name of the property that doesn't exist or has invalid value
     */
    public String getProperty()
    {
        return property;
    }
}

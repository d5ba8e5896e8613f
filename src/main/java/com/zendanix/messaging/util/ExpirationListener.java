package com.zendanix.messaging.util;

/** 
 *  Interface for expiration listeners. They can be registered with the <code>ExpirationHandler</code>
 */
public interface ExpirationListener 
{   
    /**
     *    Invoked on expiration of an <code>Expirable</code>
     */
    public void onExpiration(Expirable object);
}

package com.zendanix.messaging.service;

import com.zendanix.messaging.util.MessagingException;

/**
 * <p>
 * Title: OnewayMessageListener
 * 
 */
public abstract class OnewayMessageListener implements IMessageListener
{

  /** The first context is ignored and the second one is passed to onMessage() */
  
  public void handle(MessageContext donotuse, MessageContext responseMsgContext) throws Exception
  {

    // Exceptions from onMessage propagate unchanged to the caller of handle.
    onMessage(responseMsgContext);
  }

  
  /**
   * Receives whatever the caller passed as the second argument of handle, not the first.
   */
  public abstract void onMessage(MessageContext messageDTO) throws Exception;

  /**
   * onError is invoked for incoming messages processed by your service
   * 
   * @param msgCtx
   * @param e
   */
  public abstract void onError(MessageContext msgCtx, MessagingException e);
}

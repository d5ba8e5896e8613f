package com.zendanix.messaging.service;

import com.zendanix.messaging.service.impl.MessageContextImpl;
import com.zendanix.messaging.util.MessagingException;

/**
 * <p>
 * Title: MessageContextFactory
 * 
 */

public class MessageContextFactory
{

  /**
   * Create empty MessageContext
   * 
   * @return MessageContext
   */
  public static MessageContext createMessageContext()
  {
    // Every call returns a new context; nothing is cached or shared between callers.
    return new MessageContextImpl();
  }

  /**
   * Create MessageContext object with payload as an array of bytes.
   * MessageContext can be constructed out of the byte array payload when that can be UTF-8 encoded String.
   * 
   * @param payload
   * @return
   */
  public static MessageContext createMessageContext(byte[] payload)
  {
    return new MessageContextImpl(payload);
  }

  /**
   * Create MessageContext object with text body (no encoding)
   * 
   * @param text
   * @return
   */
  public static MessageContext createMessageContext(String text) throws MessagingException
  {
    return new MessageContextImpl(text);
  }

  /**
   * Create MessageContext object with text body (with encoding)
   * 
   * @param text
   * @return
   */
  public static MessageContext createMessageContext(String text, String encoding) throws MessagingException
  {
    MessageContext msgCtx = new MessageContextImpl(text, encoding);
    // The encoding is set on the context again after construction, so the returned context always
    // reports the encoding passed in here.
    msgCtx.setEncoding(encoding);
    return msgCtx;
  }
}

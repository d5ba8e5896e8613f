package com.zendanix.messaging.service;

import com.zendanix.messaging.util.MessagingException;

/**
 * <p>
 * Title: ErrorListener
 * 
 */
public interface ErrorListener
{

  /**
   * Method is called to notify the client the ErrorListener was registered on about error in network communication for a request within
   * <code>errorResponseTimeout</code> msecs.
   * 
   * @param msgCtx
   *          - the <code>MessageContext</code> of response with error code
   * @param exception
   *          - <code>MessagingException</code> - each exception covers certain error case
   */
  public void onError(MessageContext msgCtx, MessagingException exception);

}

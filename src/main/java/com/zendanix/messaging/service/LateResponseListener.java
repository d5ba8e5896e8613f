package com.zendanix.messaging.service;

/**
 * Title: LateResponseListener
 * 
 */
public interface LateResponseListener
{

  /**
   * Method is called to notify the initiator of <code>sendRequest</code> method about delayed response for a request it sent before. It
   * provides the response for the <code>timeout-ed</code> requests.
   * 
   * @param msgCtx
   *          - the <code>MessageContext</code> of response object for last timed-out request.
   * 
   */

  public void delayedReply(MessageContext msgCtx);
}

package com.zendanix.messaging.service;

/**
 * <p> Title: TimeoutListener
 * 
 */

public interface TimeoutListener
{

  /**
   * Method is called to notify the initiator of <code>send</code> method <code>-ed</code> requests that continue to be unanswered
   * (timed-out) after <code>responseTimeout</code> msecs. Upon calling this method the information about the request should be cleaned from
   * the <b>waitingReplies</b> internal queue. The late response for such request will be discarded, it is upto the user to re-submit the
   * corresponding request one more time, in case of idempotent protocol if needed.
   * 
   * @param msgCtx
   *          - the <code>MessageContext</code> of response object for expired request.
   *          
   */
  public void onTimeout(MessageContext msgCtx);

}

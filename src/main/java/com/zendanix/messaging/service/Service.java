package com.zendanix.messaging.service;

import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.service.impl.ServiceContext;
import com.zendanix.messaging.service.status.ServiceStatus;
import com.zendanix.messaging.util.MessagingException;

/**
 * <p>
 * Title: Service
 * 
 */
public interface Service extends IDeadlockListener
{

  /**
   * State of Service instance
   */
  public enum State
  {
    /**
     * Declaration order is not lifecycle order. FAILED and DESTROYED come before STARTING, so
     * ordinal() or compareTo() cannot tell how far a service has progressed. Compare getState()
     * against named constants, and note that reordering these constants changes every ordinal.
     */
    CREATED, DESTROYED, FAILED, STARTING, STARTED, RUNNING, STOPPED, STOPPING
  }

  /**
   * Operation mode of Service instance
   */
  public enum Mode
  {
    /**
     * The mode decides how the string returned by send(MessageContext, long) is read: a reply-to
     * id when asynchronous, ServiceException XML when synchronous. Callers must check the mode
     * before using that value.
     */
    SYNCHRONOUS, ASYNCHRONOUS, POLL
  }

  /**
   * Create Service instance
   * 
   * @throws MessagingException
   */
  public void create() throws MessagingException;

  /**
   * Start service
   * 
   * @throws MessagingException
   */
  public void start() throws MessagingException;

  /**
   * Stop service
   * 
   * @throws MessagingException
   */
  public void stop() throws MessagingException;

  /**
   * Destroy service
   * 
   * @throws MessagingException
   */
  public void destroy() throws MessagingException;

  /**
   * Set listener for an async service
   * 
   * @param listener
   * @throws MessagingException
   */
  public void setListener(IMessageListener listener) throws MessagingException;

  /**
   * Get listener, will return null if never set
   * 
   * @return IMessageListener or null 
   */
  public IMessageListener getListener();

  /**
   * start listening on this service.
   * <p>This implies that if <code>TimeoutListener</code> was registered - then it would be invoked
   * @throws MessagingException
   */
  public void startListener() throws MessagingException;

  /**
   * Stop listen on this service.
   * <p> This implies that if <code>TimeoutListener</code> was registered - then it would be invoked
   * 
   * @throws MessagingException
   */
  public void stopListener() throws MessagingException;

  /** 
   * Get late response listener 
   */
  public LateResponseListener getLateResponseListener();
  
  /**
   * Set the LTA listener for an async service
   * 
   * @param listener
   * @throws MessagingException
   */
  public void setLateResponseListener(LateResponseListener listener) throws MessagingException;

  /**
   * Set timeout listener for an async service
   * 
   * @param listener
   * @throws MessagingException
   */
  public void setTimeoutListener(TimeoutListener listener) throws MessagingException;
  
  /**
   * Set error listener for an async service
   * 
   * @param listener
   * @throws MessagingException
   */
  public void setErrorListener(ErrorListener listener) throws MessagingException;

  /**
   * Send message in the <code>msgCtx</code> object to the service JMS queue defined for this service.
   * 
   * In case of Asynchronous service it returns correlationID of the request
   * 
   * In case of Synchronous service it returns corresondingly formated <code>ServiceException</code> xml,
   * i.e. WSBusinessFault or WSErrorMessage
   * 
   * @param msgCtx
   * @param timeout
   * @return ReplyToId for Asynchronous service or ServiceException for Synchronous service
   * @throws MessagingException
   */
  public String send(MessageContext msgCtx, long timeout) throws MessagingException;

  /**
   * Send message in the <code>msgCtx</code> object to the service JMS queue defined for this service.
   * This is a low level function used internally for marking as receive timeout
   * 
   * @param msgCtx
   * @param timeout
   * @return ReplyToId
   * @throws MessagingException
   */
  public String sendWithReceiveTimeOut(MessageContext msgCtx, long timeout) throws MessagingException;

  
  /**
   * Send <code>msgCtx</code> object to the target service
   * <p>This is asynchronous operation intended for sending messages
   * 
   * @param MessageContext
   * @return the reply-to destination id associated with this asynchronous request
   * @throws MessagingException
   */

  public String send(MessageContext msgCtx) throws MessagingException;

  /**
   * Method should be used by client to get LTA message on demand (prior to notification by <code>LateResponseListener</code>).
   * 
   * @param replyToId
   *          - id of the reply message to be fetched
   * @param timeout
   * @return the MessageContext object of matched message or null if no such message
   * @throws MessagingException
   */
  public MessageContext receive(String replyToId, long timeout) throws MessagingException;

  /**
   * Method should be used by the client to try to get LTA message. This method tries to get message from queue within specified timeout. If
   * no message within given timeout then it returns <code>null</code>
   * 
   * @param timeout
   *          - msecs.
   * 
   * @return
   * @throws MessagingException
   * 
   * @deprecated
   */
  @Deprecated
  public MessageContext receive(long timeout) throws MessagingException;

  /**
   * Method is used in <code>SYNCHRONOUS</code> messaging
   * 
   * @param msgCtx
   *          - message context to send or null
   * @param timeout
   *          - after this time MessageTimeoutException is thrown
   * @return MessageContext object
   * @throws MessagingException
   */
  public MessageContext sendAndReceive(MessageContext msgCtx, long timeout) throws MessagingException;

  /**
   * Return service name
   * 
   * @return
   */
  public String getServiceName();

  /**
   * Return the type of the service
   * 
   * @return
   */
  public boolean isSynchronous();

  /**
   * Returns mode
   */
  public Mode getMode();
  
  /**
   * Returns role (provider, sender, receiver, consumer)
   */
  public MOMConstants.Role getRole();

  /**
   * Return the state of the service
   * 
   * @return
   */
  public State getState();

  /**
   * Returns ServiceContext for this service
   */
  public ServiceContext getContext();

  /**
   * Send message in the <code>msgCtx</code> object to the service JMS queue defined for this service. This method is intended for REQUEST-REPLY
   * session mode and does not support one-way operation.
   * 
   * @param msgCtx
   *          - the MessageContext object for a message
   * 
   * @param timeout
   *          - in msecs
   * @return id of send request
   * @throws MessagingException
   */
  public String sendRequest(MessageContext msgCtx, long timeout) throws MessagingException;

  /**
   * Send message in the <code>msgCtx</code> object to the service JMS queue defined for this service using infinite timeout. This method is
   * intended for REQUEST-REPLY session mode and does not support one-way operation.
   * 
   * @param msgCtx
   *          - the MessageContext object for a message
   * @return id of send request
   * @throws MessagingException
   */

  public String sendRequest(MessageContext msgCtx) throws MessagingException;

  /**
   * Wait for a reply for given term.
   * 
   * @param id
   * @param timeout
   * @return
   * @throws MessagingException
   */
  public MessageContext receiveReply(String id, long timeout) throws MessagingException;

  /**
   * Get the status information about this Service as seen by the calling Service.
   * 
   * @return
   * @throws MessagingException
   */
  public ServiceStatus getServiceStatus() throws MessagingException;

  /**
   * Recover session
   * @throws MessagingException
   */
  public abstract void recoverSession() throws MessagingException;

}

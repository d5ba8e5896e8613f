package com.zendanix.messaging.service;

/**
 * <p>
 * Title: IMessageListener
 * 
 */
public interface IMessageListener extends ErrorListener
{
  /**
   * Catches the incoming <code>messageContext</code> objects. In case of synchronous request it should submit the
   * <code>responseMsgContext</code> using <code>send</code> method. This method should not catch any exceptions.
   * 
   * @param messageDTO
   *          - incoming <code>MessageContext</code> object
   * @param responseMsgContext
   *          - response <code>MessageContext</code> object
   * @throws Exception
   */
  public void handle(MessageContext messageDTO, MessageContext responseMsgContext) throws Exception;

}

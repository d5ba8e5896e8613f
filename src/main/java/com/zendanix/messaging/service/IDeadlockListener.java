package com.zendanix.messaging.service;

import com.zendanix.messaging.service.impl.BindingContext;

/**
 * <p>
 * Title: DeadlockListener
 * </p>
 * <p>
 * Description: <code>DeadlockListener</code> allows to provide notification listener on deadlock.
 * </p>
 */

public interface IDeadlockListener
{
  /**
   * notifies client on deadlock
   */
  public void notify(BindingContext bc);

}

/*
 * Runnable reconnect task with an id and a connecting flag that can be stopped.
 */
package com.zendanix.messaging.service.impl;

public interface Reconnectable extends Runnable {
    boolean isConnecting();
    boolean setConnecting(boolean connect);
    public void stopConnecting();
    String getId();
}

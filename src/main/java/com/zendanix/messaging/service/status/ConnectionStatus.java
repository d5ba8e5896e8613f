/*
 * Read-only view of one connection: its id and whether it is connected.
 */
package com.zendanix.messaging.service.status;

public interface ConnectionStatus {
	String getConnectionId();
	boolean isConnected();
}

/*
 * Holds a connection id with its connected flag, both fixed at construction; toString renders them
 * as, for example, connectionId=q1,isConnected=true.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.service.status.ConnectionStatus;

class ConnectionStatusImpl implements ConnectionStatus {
	private String connectionId;
	private boolean isConnected;
	
	ConnectionStatusImpl(String connectionId, boolean isConnected) {
		this.connectionId = connectionId;
		this.isConnected = isConnected;
	}
	
	public String getConnectionId() {
		return connectionId;
	}
	
	public boolean isConnected() {
		return isConnected;
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("connectionId=").append(connectionId);
		str.append(",isConnected=").append(isConnected);
		return str.toString();
	}
}

/*
 * Read-only view of a service: sender and receiver pool sizes (min, max, active), per-connection
 * states and availability.
 */
package com.zendanix.messaging.service.status;

import java.util.List;

public interface ServiceStatus {
	
	int getSenderMinPoolSize();
	int getSenderMaxPoolSize();
	int getSenderActivePoolSize();
	int getReceiverMinPoolSize();
	int getReceiverMaxPoolSize();
	int getReceiverActivePoolSize();
	List<ConnectionStatus> getConnectionStatus();
	
	boolean isAvailable();

}

package com.zendanix.messaging.service.alert;

/**
 * ConnectionAlert interface
 */
public interface ConnectionAlert extends Alert {
	
	/**
	 * Last successful connection timestamp
	 * @return lastSuccessful
	 */	
	public long getLastSuccessful();
	
	/**
	 * Last unsuccessful connection timestamp
	 * @return lastUnSuccessful
	 */	
	public long getLastUnSuccessful();
}

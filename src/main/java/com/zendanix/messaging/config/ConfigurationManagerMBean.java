package com.zendanix.messaging.config;

/**
 * The MBean Interface for Configuration Manager.
 */
public interface ConfigurationManagerMBean {
	/**
	 * Reads the configuration data.
	 */
	void invoke();
}

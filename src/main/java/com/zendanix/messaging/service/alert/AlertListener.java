package com.zendanix.messaging.service.alert;

/**
 * Alert Listener
 */
public interface AlertListener {

	/**
	 * Method to be invoked when resource alert is generated
	 * 
	 * @param alert - resource alert
	 */
	public void onAlert(Alert alert);
}

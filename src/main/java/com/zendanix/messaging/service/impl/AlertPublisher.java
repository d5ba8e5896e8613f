package com.zendanix.messaging.service.impl;

/**
 * Alert Publisher
 */
class AlertPublisher
{
	// Alert handler object
	private AlertHandler alertHandler;
	
	/**
	 * Constructor
	 * @param alertHandler
	 */
	public AlertPublisher(AlertHandler alertHandler) {
		this.alertHandler = alertHandler;
	}
	
	/**
	 * Send an alert
	 * @param alert
	 */
	void sendAlert(AlertImpl alert)
	{

		
		// A null alert or handler does nothing. Exceptions from the handler are swallowed so that
		// alerting never fails the caller.
		try {
			if(alert != null && alertHandler != null)
				alertHandler.sendAlert(alert);
		} catch(Exception e){
	// do nothing.. just ignore		
		}	
	}
	
	/**
	 * Set the alert handler.
	 * @param alertHandler
	 */
	public void setAlertHandler(AlertHandler alertHandler) {
	
		this.alertHandler = alertHandler;
		
	}
	
}

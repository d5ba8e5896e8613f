package com.zendanix.messaging.service.alert;

/**
 * ThreadPoolAlert interface 
 */
public interface ThreadPoolAlert extends Alert {

	/**
	 * Min value in Thread pool
	 * @return minValue
	 */
	public int getMinValue();
	
	/**
	 * Max value in Thread pool
	 * @return maxValue
	 */	
	public int getMaxValue();
	
	/**
	 * Current value in Thread pool
	 * @return currentValue
	 */	
	public int getCurrentValue();
	
}

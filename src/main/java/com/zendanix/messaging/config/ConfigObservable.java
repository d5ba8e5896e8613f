package com.zendanix.messaging.config;

/**
 * The monitored subject (Subject) will have a reference to all its observers.
 * Any number of Observer objects may observe a subject.
 * Furthermore, the subject provides an interface for attaching and detaching Observer objects.
 *
 */
public interface ConfigObservable
{
    /** 
	 * addListener interface
	 * 
	 * @param observer - the config observer
	 */
	public void addListener(ConfigObserver observer);
    
    /** 
	 * removeListener interface
	 * 
	 * @param observer - the config observer
	 */
	public void removeListener(ConfigObserver observer);

	/** @return the properties the configuration was read with */
	public IPropertiesManager getPropertiesManager();

	/** @return whether API statistics are enabled */
	public boolean isStatisticsEnabled();

	/** @return the end point name */
	public String getEndPoint();
}

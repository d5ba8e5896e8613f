package com.zendanix.messaging.config;

import java.util.List;

/**
 * Defines an updating interface for objects that should be notified of changes in a subject.
 *
 */
public interface ConfigObserver
{
    /** 
	 * This is the on change interface
	 * 
	 * @param changedKeys - List with service name
	 */
	public void onChange(List<String> changedKeys);
}

package com.zendanix.messaging.util;

import java.util.concurrent.Delayed;

public interface Expirable extends Delayed {
	/**
	 * This is the primary sort key in a DelayedSet. Change it only through DelayedSet.reschedule
	 * while the element is in one.
	 */
	long getExpiration();

	void setExpiration(long expiration);
	
	/**
	 * Used to break ties with other objects if they have the same expiration time
	 *
	 */
	String getKey();
}

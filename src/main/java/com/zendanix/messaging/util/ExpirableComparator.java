package com.zendanix.messaging.util;

import java.util.Comparator;

public class ExpirableComparator implements Comparator<Expirable> {
	/**
	 * Orders by expiration ascending, then by key. Keys must be non-null, and distinct elements
	 * need distinct keys or a DelayedSet keeps only one of them.
	 */
	public int compare(Expirable o1, Expirable o2) {
		if (o1.getExpiration() < o2.getExpiration()) {
			return -1;
		}
		if (o1.getExpiration() > o2.getExpiration()) {
			return 1;
		}
		//Expirations are the same, so use the key as a tiebreaker.
		return o1.getKey().compareTo(o2.getKey());
	}
}

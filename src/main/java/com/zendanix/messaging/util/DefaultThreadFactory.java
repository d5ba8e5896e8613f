/*
 * Creates daemon threads in one thread group named after the given prefix, numbered from zero, so
 * the prefix "worker" yields "worker0", "worker1" and so on.
 */
package com.zendanix.messaging.util;

import java.util.concurrent.ThreadFactory;

public class DefaultThreadFactory implements ThreadFactory {
	private String name;
	private ThreadGroup threadGroup;
	private int count = 0;
	
	public DefaultThreadFactory(String name) {
		this.name = name;
		this.threadGroup = new ThreadGroup(name);
	}
	
	private synchronized int nextCount() {
		return count++;
	}

	
	public Thread newThread(Runnable command) {
		String name = this.name + nextCount();
		Thread t = new Thread(threadGroup, command, name);
		t.setDaemon(true);
		return t;
	}
}

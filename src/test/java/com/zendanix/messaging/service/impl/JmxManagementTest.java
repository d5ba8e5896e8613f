/*
 * Starts an embedded ActiveMQ broker on a free port and builds a ServiceManager with two one-way
 * services, JmxStats and JmxListener. It then checks, through the JVM's platform MBean server, two
 * things: that send and receive counts appear as MomMetrics attributes, and that a listener can be
 * stopped and restarted by JMX operations. ServiceManager.close runs before getInstance in setUp
 * and again in tearDown, so each test's manager is created after any earlier one is closed. The
 * received queue is shared by both tests and collects the payloads the receivers deliver.
 */
package com.zendanix.messaging.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zendanix.messaging.MomTestSupport;
import com.zendanix.messaging.service.MessageContextFactory;
import com.zendanix.messaging.service.Service;
import com.zendanix.messaging.service.ServiceManager;

import java.lang.management.ManagementFactory;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Service statistics and listener control over JMX. */
public class JmxManagementTest {
	/**
	 * The platform MBean server is one per JVM, so MBeans registered by earlier tests can still be
	 * there; the listener test compares query results before and after for that reason.
	 */
	private final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
	/**
	 * A poll with a timeout turns a lost message into a test failure rather than a hang.
	 */
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private BrokerService broker;
	private ServiceManager manager;

	@Before
	public void setUp() throws Exception {
		// The broker and the AMQ infrastructure definition must use the same port, so it is picked
		// once and passed to both.
		int port = MomTestSupport.freePort();
		broker = MomTestSupport.startBroker(port);
		Properties props = MomTestSupport.properties(MomTestSupport.config(MomTestSupport.infrastructure("AMQ", port, ""),
				oneway("JmxStats") + oneway("JmxListener")));
		// Switched on for the manager built two lines below; the first test reads the resulting
		// MomMetrics attributes.
		props.setProperty("mom.enableApiStatistics", "true");
		ServiceManager.close();
		manager = ServiceManager.getInstance(props);
	}

	@After
	public void tearDown() throws Exception {
		// Also cleared here so that a failure in the listener test between setting and clearing it
		// cannot leak the property into later tests.
		System.clearProperty("mom.rtcontext.jmx.enabled");
		ServiceManager.close();
		broker.stop();
	}

	/**
	 * The request destination is the upper-cased service name, e.g. "JmxStats" gives
	 * request="JMXSTATS".
	 */
	private static String oneway(String name) {
		return "<serviceDefinition name=\"" + name + "\" infrastructure=\"AMQ\" oneway=\"true\"><destination request=\""
				+ name.toUpperCase() + "\"/></serviceDefinition>";
	}

	@Test
	public void momMetricsMBeanShowsSendAndReceiveCounts() throws Exception {
		MomTestSupport.receiver(manager, "JmxStats", received);
		Service sender = manager.getSenderService("JmxStats");
		sender.start();
		// Each send waits for its own delivery, so the counters are read only after all three
		// round trips; the attributes are compared as Long values, 3L.
		for (int i = 0; i < 3; i++) {
			sender.send(MessageContextFactory.createMessageContext("m" + i));
			assertEquals("m" + i, received.poll(5, TimeUnit.SECONDS));
		}
		ObjectName stats = new ObjectName("MomMetrics:name=JmxStats");
		assertEquals(3L, mbs.getAttribute(stats, "SendCount"));
		assertEquals(3L, mbs.getAttribute(stats, "ReceiveCount"));
	}

	@Test
	public void rtContextMBeanStopsAndRestartsTheListener() throws Exception {
		ObjectName pattern = new ObjectName(RTContext.JMX_RT_CONTEXT_PREFIX + "*");
		Set<ObjectName> earlier = mbs.queryNames(pattern, null);
		// Set only around creating this receiver, so only its runtime context registers an MBean.
		System.setProperty("mom.rtcontext.jmx.enabled", "true");
		MomTestSupport.receiver(manager, "JmxListener", received);
		System.clearProperty("mom.rtcontext.jmx.enabled");
		Set<ObjectName> names = mbs.queryNames(pattern, null);
		// Removing the names that existed before leaves exactly the context created just now.
		names.removeAll(earlier);
		assertEquals(1, names.size());
		ObjectName context = names.iterator().next();
		Service sender = manager.getSenderService("JmxListener");
		sender.start();

		// While the listener is stopped the message stays on the queue, so the 500 ms poll must
		// return null. After startListener, that same message must still arrive.
		mbs.invoke(context, "stopListener", null, null);
		sender.send(MessageContextFactory.createMessageContext("held"));
		assertNull(received.poll(500, TimeUnit.MILLISECONDS));
		mbs.invoke(context, "startListener", null, null);
		assertEquals("held", received.poll(5, TimeUnit.SECONDS));
	}
}

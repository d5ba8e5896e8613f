/*
 * Checks that running services feed the enterprise-logging client. Each test starts an embedded
 * broker on a free port and builds a one-service configuration, while a log4j appender on the
 * ApplicationLogger logger copies every rendered message into a thread-safe list. Tests read that
 * list and the metrics collector's text. tearDown clears the disable properties and closes the
 * ServiceManager before the broker stops, so every test begins with a fresh library instance.
 */
package com.zendanix.messaging.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zendanix.ice.client.logging.ApplicationLogger;
import com.zendanix.messaging.MomTestSupport;
import com.zendanix.messaging.service.MessageContextFactory;
import com.zendanix.messaging.service.Service;
import com.zendanix.messaging.service.ServiceManager;
import com.zendanix.messaging.util.MessagingException;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.activemq.broker.BrokerService;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Metrics and discrete events reaching the enterprise-logging client through running services. */
public class EnterpriseLoggingTest {
	/**
	 * The level is set to INFO in setUp and reset to null in tearDown, so afterwards the logger
	 * inherits its level again and later tests are not affected.
	 */
	private final Logger clientLogger = Logger.getLogger(ApplicationLogger.class);
	/**
	 * A copy-on-write list, because the appender may be called on the library's threads while the
	 * test thread iterates and clears the list.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	/**
	 * Keeps only the rendered message text, with no level or logger name. requiresLayout returns
	 * false, so log4j accepts the appender without a layout.
	 */
	private final AppenderSkeleton appender = new AppenderSkeleton() {
		protected void append(LoggingEvent event) {
			events.add(event.getRenderedMessage());
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	};
	private BrokerService broker;
	private String xml;

	@Before
	public void setUp() throws Exception {
		int port = MomTestSupport.freePort();
		broker = MomTestSupport.startBroker(port);
		// The five-second recvTimeOut bounds the synchronous reply wait. The service name Logged
		// appears in every metric key checked below.
		xml = MomTestSupport.config(MomTestSupport.infrastructure("AMQ", port, ""),
				"<serviceDefinition name=\"Logged\" infrastructure=\"AMQ\" recvTimeOut=\"5\" recvTimeOutTimeUnit=\"SECONDS\">"
				+ "<destination request=\"LOGGED.REQ\" reply=\"LOGGED.REP\"/></serviceDefinition>");
		clientLogger.addAppender(appender);
		clientLogger.setLevel(Level.INFO);
	}

	@After
	public void tearDown() throws Exception {
		// Cleared before close, so a test that disabled metrics or events does not carry that over
		// to the next test's ServiceManager.
		System.clearProperty("mom.metrics.disable");
		System.clearProperty("mom.discreteevents.disable");
		ServiceManager.close();
		clientLogger.removeAppender(appender);
		clientLogger.setLevel(null);
		broker.stop();
	}

	/** Starts an echo provider and makes one request/reply through it. */
	private void requestReply(ServiceManager manager) throws Exception {
		MomTestSupport.echoProvider(manager, "Logged", 0);
		Service consumer = manager.getService("Logged", Service.Mode.SYNCHRONOUS);
		consumer.start();
		// One round trip: "hi" comes back as "echo hi". This single exchange is why each counter
		// checked by the callers reads 1.
		assertEquals("echo hi", consumer.sendAndReceive(MessageContextFactory.createMessageContext("hi"), 5000).getText());
	}

	/**
	 * Looks for the connection-created event by its method= key. It is used both to expect the
	 * event and to expect its absence once discrete events are disabled.
	 */
	private boolean connectionEventLogged() {
		for (String event : events) {
			if (event.contains("method=" + MOMEventLogger.CONNECTION_CREATED)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void sendsReceivesAndConnectionEventsReachTheClient() throws Exception {
		requestReply(MomTestSupport.start(xml));
		// The collector's text form lists each counter. The casts assume the configured collector
		// is the ICE one.
		String counts = ((ICEMetricsCollector) MOMMetricsCollector.getMetricsCollector()).getMetricsCollector().toString();
		// One request/reply counts once on each side. The consumer ("client") sends, receives and
		// gets one reply; the provider ("service") receives the request and sends the reply.
		for (String counted : new String[] { "client MOM:Logged:sendRcv replies=1", "client MOM:Logged:send requests=1",
				"client MOM:Logged:receive requests=1", "service MOM:Logged:receive requests=1", "service MOM:Logged:send requests=1" }) {
			assertTrue(counted + " in " + counts, counts.contains(counted));
		}
		assertTrue(events.toString(), connectionEventLogged());
	}

	@Test
	public void closeReleasesTheClientSoThatDisablePropertiesTakeEffect() throws Exception {
		MomTestSupport.start(xml);
		ICEMetricsCollector metrics = (ICEMetricsCollector) MOMMetricsCollector.getMetricsCollector();
		assertNotNull(MOMEventLogger.getApplicationLogger());
		// After close the wrapped collector must be gone and the close message logged, so the next
		// start reads the disable properties afresh.
		ServiceManager.close();
		assertNull(metrics.getMetricsCollector());
		assertTrue(events.toString(), events.contains("Application logger closed"));

		// Set after close and before the next start, so the new ServiceManager sees them when it
		// builds its logging clients.
		System.setProperty("mom.metrics.disable", "true");
		System.setProperty("mom.discreteevents.disable", "true");
		// Drops the close message and earlier connection events, so the final check sees only this
		// run.
		events.clear();
		requestReply(MomTestSupport.start(xml));
		assertNull(MOMMetricsCollector.getMetricsCollector());
		assertNull(MOMEventLogger.getApplicationLogger());
		assertFalse(events.toString(), connectionEventLogged());
	}

	@Test
	public void missingOrForeignLoggingClassFailsWith4550() throws Exception {
		// Tries every pairing of property and class: a class name that does not exist, and String,
		// which exists but is neither a collector nor a logger.
		for (String property : new String[] { "mom.enterpriselogging.metrics.class", "mom.enterpriselogging.events.class" }) {
			for (String className : new String[] { "com.zendanix.NoSuchCollector", String.class.getName() }) {
				Properties props = MomTestSupport.properties(xml);
				props.setProperty(property, className);
				// Closes first so that getInstance builds from these properties rather than
				// returning the running instance.
				ServiceManager.close();
				try {
					ServiceManager.getInstance(props);
					fail(property + "=" + className + " accepted");
				} catch (MessagingException e) {
					assertEquals(property + "=" + className, 4550, e.getErrorCode());
				}
			}
		}
	}
}

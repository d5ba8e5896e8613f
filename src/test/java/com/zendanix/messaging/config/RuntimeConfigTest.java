/*
 * Runs against an embedded ActiveMQ broker on a new free port per test, and checks that
 * configuration reaches running services. It covers an edited file picked up on the refresh
 * interval or by an explicit invoke on the ChangeNotifier MBean, definitions loaded from a stream,
 * and MultiFileConfigurator serving two files. Waits poll against 10-second deadlines instead of
 * sleeping a fixed time. tearDown closes the ServiceManager before stopping the broker.
 */
package com.zendanix.messaging.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.zendanix.messaging.MomTestSupport;
import com.zendanix.messaging.config.MOMConstants.Role;
import com.zendanix.messaging.service.MessageContext;
import com.zendanix.messaging.service.MessageContextFactory;
import com.zendanix.messaging.service.OnewayMessageListener;
import com.zendanix.messaging.service.Service;
import com.zendanix.messaging.service.ServiceManager;
import com.zendanix.messaging.util.MessagingException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Configuration changed while services run, and the stream and multi-file configurators. */
public class RuntimeConfigTest {
	private BrokerService broker;
	private int port;
	/**
	 * Filled by the listener below; tests poll it to see that a message arrived.
	 */
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	/**
	 * The rebuild test checks with assertSame that the rebuilt receiver still holds this same
	 * instance.
	 */
	private final OnewayMessageListener listener = new OnewayMessageListener() {
		public void onMessage(MessageContext msg) throws Exception {
			received.add(msg.getText());
		}

		public void onError(MessageContext msgCtx, MessagingException e) {
		}
	};

	@Before
	public void setUp() throws Exception {
		port = MomTestSupport.freePort();
		broker = MomTestSupport.startBroker(port);
	}

	@After
	public void tearDown() throws Exception {
		ServiceManager.close();
		broker.stop();
	}

	/** A one-way sender "Out" and a receiver "In", each on its own queue. */
	private String senderAndReceiver(String outQueue, String inQueue) {
		return MomTestSupport.config(MomTestSupport.infrastructure("AMQ", port, ""), oneway("Out", outQueue) + oneway("In", inQueue));
	}

	private static String oneway(String name, String queue) {
		return "<serviceDefinition name=\"" + name + "\" infrastructure=\"AMQ\" oneway=\"true\"><destination request=\"" + queue
				+ "\"/></serviceDefinition>";
	}

	private static File dir(Properties props) {
		// Strips the "file:" prefix that MomTestSupport.properties puts on the folder path.
		return new File(props.getProperty("mom.config.dir").substring("file:".length()));
	}

	/** Rewrites a configuration file and moves its modification time on, past the file system's granularity. */
	private static void rewrite(File file, String xml) throws Exception {
		long before = file.lastModified();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// If the file was stamped at t, it now reads t + 2000, however soon after the first write
		// the rewrite lands.
		file.setLastModified(before + 2000);
	}

	private static ServiceManager restart(Properties props) throws MessagingException {
		ServiceManager.close();
		return ServiceManager.getInstance(props);
	}

	/** Moves "Out" and "In" onto one queue: a message gets through once both are rebuilt, "In" with its listener. */
	private void editAndAwaitRebuild(Properties props, boolean notifyOverJmx) throws Exception {
		props.setProperty("mom.connection.pingTask.disable", "true"); // a ping racing the rebuild may drop the connection
		ServiceManager manager = restart(props);
		Service sender = manager.getSenderService("Out");
		sender.start();
		Service receiver = manager.getReceiverService("In");
		receiver.setListener(listener);
		receiver.start();

		// Before the edit "Out" sends to OUT.A and "In" listens on IN.B, so nothing sent can
		// arrive until both point at SHARED.C.
		rewrite(new File(dir(props), "momconfig.xml"), senderAndReceiver("SHARED.C", "SHARED.C"));
		if (notifyOverJmx) {
			// Calls the no-argument operation "invoke" on the MOMConfig:type=ChangeNotifier MBean,
			// with no wait for the refresh interval.
			ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName("MOMConfig:type=ChangeNotifier"), "invoke", null, null);
		}
		// Sends are repeated because early ones may go to OUT.A or fail; each round waits up to
		// 200 ms for any message.
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			try {
				sender.send(MessageContextFactory.createMessageContext("after"));
			} catch (MessagingException e) {
				// a send racing the rebuild may meet the old producer closing
			}
			if (received.poll(200, TimeUnit.MILLISECONDS) != null) {
				// A received message shows "In" was rebuilt; the identity check shows the rebuild
				// kept the listener set before the edit.
				assertSame(listener, receiver.getListener());
				return;
			}
		}
		fail("the changed services were not rebuilt onto the shared queue");
	}

	@Test
	public void editedFileRebuildsChangedServicesAfterRefreshInterval() throws Exception {
		Properties props = MomTestSupport.properties(senderAndReceiver("OUT.A", "IN.B"));
		// Only this test sets a refresh interval; the JMX test relies on the invoke call alone.
		props.setProperty("config.refresh_interval", "200");
		editAndAwaitRebuild(props, false);
	}

	@Test
	public void changeNotifierInvokeRebuildsChangedServicesAtOnce() throws Exception {
		editAndAwaitRebuild(MomTestSupport.properties(senderAndReceiver("OUT.A", "IN.B")), true);
	}

	@Test
	public void streamDefinitionsAreUsableAtOnce() throws Exception {
		ServiceManager manager = MomTestSupport.start(senderAndReceiver("OUT.A", "IN.B"));
		String streamed = MomTestSupport.config(MomTestSupport.infrastructure("AMQ", port, ""), oneway("Streamed", "STREAMED"));
		// Adds "Streamed" to the running manager; one one-way definition on queue STREAMED serves
		// both the receiver and the sender.
		manager.loadServiceDefinitions(new ByteArrayInputStream(streamed.getBytes(StandardCharsets.UTF_8)));

		Service receiver = manager.getReceiverService("Streamed");
		receiver.setListener(listener);
		receiver.start();
		Service sender = manager.getSenderService("Streamed");
		sender.start();
		sender.send(MessageContextFactory.createMessageContext("streamed"));
		assertEquals("streamed", received.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void multiFileConfiguratorServesBothFilesAndPicksUpEditsToEither() throws Exception {
		// momconfig.xml itself is left empty, so every service must come from a.xml or b.xml.
		Properties props = MomTestSupport.properties(MomTestSupport.config("", ""));
		File a = new File(dir(props), "a.xml");
		File b = new File(dir(props), "b.xml");
		Files.write(a.toPath(), senderAndReceiver("OUT.A", "IN.B").getBytes(StandardCharsets.UTF_8));
		Files.write(b.toPath(), b("B.1").getBytes(StandardCharsets.UTF_8));
		props.setProperty("mom.config.configurators", MultiFileConfigurator.class.getName());
		// File names are comma separated and are written into the same folder that mom.config.dir
		// points at.
		props.setProperty("mom.config.multifile.files", "a.xml,b.xml");
		props.setProperty("config.refresh_interval", "200");
		props.setProperty("mom.connection.pingTask.disable", "true");
		ServiceManager manager = restart(props);

		assertNotNull(manager.getSenderService("Out"));
		assertNotNull(manager.getSenderService("FromB"));

		// b.xml is edited first, then a.xml, so each file's edit is checked on its own.
		rewrite(b, b("B.2"));
		awaitRequestQueue(manager, "FromB", "B.2");
		rewrite(a, senderAndReceiver("OUT.A2", "IN.B"));
		awaitRequestQueue(manager, "Out", "OUT.A2");
	}

	/** A file with services only: its infrastructure comes from the other file. */
	private static String b(String queue) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MOMConfig><serviceDefinitions>" + oneway("FromB", queue)
				+ "</serviceDefinitions></MOMConfig>";
	}

	private static void awaitRequestQueue(ServiceManager manager, String service, String queue) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		String current = null;
		while (System.currentTimeMillis() < deadline) {
			// Reads the consumer's first send destination every 100 ms until it matches; the final
			// assert reports the last value seen if the deadline passes.
			current = manager.getConfigurationManager().getServiceSchema(service, Role.CONSUMER).getServiceAttributes()
					.getServiceOptions().getDestSendAttrs().getDestination()[0];
			if (queue.equals(current)) {
				return;
			}
			Thread.sleep(100);
		}
		assertEquals(queue, current);
	}

	@Test
	public void multiFileConfiguratorWithoutFilesPropertyReports4545() throws Exception {
		Properties props = MomTestSupport.properties(MomTestSupport.config("", ""));
		props.setProperty("mom.config.configurators", MultiFileConfigurator.class.getName());
		ServiceManager.close();
		try {
			ServiceManager.getInstance(props);
			fail("no files to read");
		} catch (MessagingException e) {
			// The MessagingException may arrive wrapped in an InvocationTargetException, whose
			// target is unwrapped; otherwise the cause itself must carry 4545.
			Throwable cause = e.getCause() instanceof InvocationTargetException
					? ((InvocationTargetException) e.getCause()).getTargetException() : e.getCause();
			assertEquals(4545, ((MessagingException) cause).getErrorCode());
		}
	}
}

package com.zendanix.messaging;

import com.zendanix.messaging.service.IMessageListener;
import com.zendanix.messaging.service.MessageContext;
import com.zendanix.messaging.service.OnewayMessageListener;
import com.zendanix.messaging.service.Service;
import com.zendanix.messaging.service.ServiceManager;
import com.zendanix.messaging.util.MessagingException;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;

import org.apache.activemq.broker.BrokerService;

/**
 * Test helpers: an ActiveMQ broker embedded in the JVM on a free loopback port,
 * and a ServiceManager started on a momconfig.xml written for the test.
 */
public final class MomTestSupport {

	private MomTestSupport() {
	}

	/**
	 * The socket is closed before the port is returned, so the port is only known to be free at
	 * the moment of the call; the broker binds it afterwards.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static BrokerService startBroker(int port) throws Exception {
		BrokerService broker = new BrokerService();
		// The name includes the port, so brokers started in one JVM on different ports get
		// different names.
		broker.setBrokerName("test-" + port);
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// No shutdown hook: every test stops its broker itself in tearDown.
		broker.setUseShutdownHook(false);
		broker.setAdvisorySupport(false);
		broker.addConnector("tcp://localhost:" + port);
		broker.start();
		// Waits until the broker has started, so services connecting right after the call find it.
		broker.waitUntilStarted();
		return broker;
	}

	/** An ActiveMQ infrastructure on the broker at the given port, reconnecting quickly. */
	public static String infrastructure(String name, int port, String extra) {
		// extra goes in as it stands before "/>", so it must be whole attributes or empty. 100
		// attempts at 200 ms give about 20 s of reconnecting.
		return "<infrastructure name=\"" + name + "\" host=\"localhost\" port=\"" + port
				+ "\" connectionType=\"ACTMQ_QUEUE\" reconnectAttempts=\"100\" reconnectInterval=\"200\""
				+ " reconnectIntervalTimeUnit=\"MILLISECONDS\" " + extra + "/>";
	}

	public static String config(String infrastructures, String services) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MOMConfig>\n<infrastructures>" + infrastructures
				+ "</infrastructures>\n<serviceDefinitions>" + services + "</serviceDefinitions>\n</MOMConfig>\n";
	}

	/** Writes momconfig.xml into a new folder and gives the properties that load it, with short intervals. */
	public static Properties properties(String xml) throws IOException {
		File dir = Files.createTempDirectory("momconfig").toFile();
		Files.write(new File(dir, "momconfig.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		Properties props = new Properties();
		// The "file:" prefix is stripped off again by RuntimeConfigTest.dir.
		props.setProperty("mom.config.dir", "file:" + dir.getAbsolutePath());
		props.setProperty("mom.config.xml.file", "momconfig.xml");
		props.setProperty("mom.connection.reconnectTask.initialDelay", "100");
		props.setProperty("mom.connection.reconnectTask.retryInterval", "200");
		props.setProperty("mom.connection.pingTask.initialDelay", "200");
		props.setProperty("mom.connection.pingTask.pingInterval", "200");
		props.setProperty("mom.connection.pingTask.pingTimeout", "1000");
		props.setProperty("mom.connection.maxConnectWaitTimeInMillis", "2000");
		return props;
	}

	public static ServiceManager start(String xml) throws IOException, MessagingException {
		// Closed first so that getInstance builds a manager from these properties rather than
		// handing back one left over from an earlier test.
		ServiceManager.close();
		return ServiceManager.getInstance(properties(xml));
	}

	/** Starts a provider of the service that answers "echo " + the request, after delayMillis. */
	public static Service echoProvider(ServiceManager manager, String name, final long delayMillis) throws MessagingException {
		Service provider = manager.getProviderService(name);
		provider.setListener(new IMessageListener() {
			public void handle(MessageContext request, MessageContext response) throws Exception {
				Thread.sleep(delayMillis);
				response.setText("echo " + request.getText());
			}

			// Errors are dropped; tests notice them by a missing or late reply.
			public void onError(MessageContext msgCtx, MessagingException e) {
			}
		});
		provider.start();
		return provider;
	}

	/** Starts a receiver of the one-way service that puts each payload it gets in the queue. */
	public static Service receiver(ServiceManager manager, String name, final BlockingQueue<String> received)
			throws MessagingException {
		Service receiver = manager.getReceiverService(name);
		receiver.setListener(new OnewayMessageListener() {
			public void onMessage(MessageContext message) {
				received.add(message.getText());
			}

			public void onError(MessageContext msgCtx, MessagingException e) {
			}
		});
		receiver.start();
		return receiver;
	}
}

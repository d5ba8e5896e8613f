package com.zendanix.messaging.example;

import com.zendanix.messaging.osgi.MomActivator;
import com.zendanix.messaging.service.IMessageListener;
import com.zendanix.messaging.service.MessageContext;
import com.zendanix.messaging.service.MessageContextFactory;
import com.zendanix.messaging.service.Service;
import com.zendanix.messaging.service.ServiceManager;
import com.zendanix.messaging.util.MessagingException;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.activemq.broker.BrokerService;
import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

/**
 * The start example: Apache Felix runs MomActivator as a system-bundle activator, the
 * example takes the ServiceManager from the OSGi service registry, answers requests with
 * a provider service and sends a few with a consumer, over an ActiveMQ broker embedded in
 * this JVM on a free loopback port; stopping Felix stops the activator, which closes the
 * ServiceManager.
 */
public class FelixExample {

	public static void main(String[] args) throws Exception {
		for (String reply : run(args.length > 0 ? Integer.parseInt(args[0]) : 3)) {
			System.out.println(reply);
		}
	}

	/** Runs the example and gives a line for each request and its reply. */
	public static List<String> run(int messages) throws Exception {
		int port;
		// The socket is closed before the broker binds the port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setUseShutdownHook(false);
		broker.addConnector("tcp://localhost:" + port);
		broker.start();

		// Both properties are set before felix.start(), because the activator builds the
		// ServiceManager while Felix starts.
		System.setProperty("example.broker.port", String.valueOf(port));
		System.setProperty("mom.config.property.file", "example/middleware.properties");
		Map<String, Object> config = new HashMap<String, Object>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		// Storage is cleaned on first init, so no bundle cache is reused from an earlier run.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// MomActivator is passed as an object and runs as a system-bundle activator, so no bundle
		// jar is installed.
		config.put("felix.systembundle.activators", Collections.singletonList(new MomActivator()));
		Felix felix = new Felix(config);
		List<String> lines = new ArrayList<String>();
		try {
			felix.start();
			BundleContext context = felix.getBundleContext();
			ServiceReference<?> reference = context.getServiceReference(ServiceManager.class.getName());
			ServiceManager manager = (ServiceManager) context.getService(reference);

			Service provider = manager.getProviderService("Greeting");
			provider.setListener(new IMessageListener() {
				public void handle(MessageContext request, MessageContext response) throws Exception {
					response.setText("Hello, " + request.getText() + "!");
				}

				public void onError(MessageContext msgCtx, MessagingException e) {
					System.err.println("Provider error: " + e.getMessage());
				}
			});
			provider.start();

			// The consumer is started after the provider, so every request has a listener to
			// answer it.
			Service consumer = manager.getService("Greeting", Service.Mode.SYNCHRONOUS);
			consumer.start();
			for (int i = 1; i <= messages; i++) {
				String request = "world " + i;
				// Each request waits at most 5000 ms for its reply.
				MessageContext reply = consumer.sendAndReceive(MessageContextFactory.createMessageContext(request), 5000);
				lines.add(request + " -> " + reply.getText());
			}
		} finally {
			// Stopping Felix stops the activator, which closes the ServiceManager. The broker is
			// stopped only after that, so it outlives the manager's connections.
			felix.stop();
			felix.waitForStop(10000);
			System.clearProperty("mom.config.property.file");
			broker.stop();
		}
		return lines;
	}
}

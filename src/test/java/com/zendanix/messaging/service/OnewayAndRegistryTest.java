/*
 * Starts one broker with three infrastructures on it: plain AMQ, a JNDI lookup and an ActiveMQ
 * topic. One-way, ASF and request/reply services on them are used to exercise delivery, registry
 * lookups and error codes. A helper builds receivers that record every payload in a queue and
 * every listener thread name in a concurrent set. sendAndCollect sorts what arrives, so arrival
 * order does not matter. Each test uses the manager made in setUp, which tearDown closes before
 * the broker stops.
 */
package com.zendanix.messaging.service;

import static com.zendanix.messaging.service.RequestReplyTest.requestReply;
import static com.zendanix.messaging.service.RequestReplyTest.service;
import static com.zendanix.messaging.service.RequestReplyTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zendanix.messaging.MomTestSupport;
import com.zendanix.messaging.config.ConfigurationManager;
import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.config.ServiceAttributes;
import com.zendanix.messaging.util.MessagingException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** One-way delivery (plain, ASF, JNDI, topic), the service registry and the mistakes the library reports. */
public class OnewayAndRegistryTest {
	/**
	 * JNDI attributes: ActiveMQ's initial context factory with its ConnectionFactory name, and a
	 * reconnect schedule of 100 attempts 200 ms apart.
	 */
	private static final String AMQ_JNDI = "contextFactory=\"org.apache.activemq.jndi.ActiveMQInitialContextFactory\""
			+ " connectionFactory=\"ConnectionFactory\" reconnectAttempts=\"100\" reconnectInterval=\"200\""
			+ " reconnectIntervalTimeUnit=\"MILLISECONDS\"";
	private BrokerService broker;
	private ServiceManager manager;
	private String xml;
	/**
	 * A concurrent set, because listener calls arrive on library threads while tests read the set.
	 */
	private final Set<String> listenerThreads = ConcurrentHashMap.newKeySet();

	@Before
	public void setUp() throws Exception {
		int port = MomTestSupport.freePort();
		broker = MomTestSupport.startBroker(port);
		String oneway = "oneway=\"true\"";
		// The JNDI infrastructure gives the whole tcp URL as host with port 0, while TOPIC gives
		// host and port separately.
		xml = MomTestSupport.config(MomTestSupport.infrastructure("AMQ", port, "")
				+ "<infrastructure name=\"JNDI\" host=\"tcp://localhost:" + port + "\" port=\"0\" connectionType=\"JNDI\" "
				+ AMQ_JNDI + "/>"
				+ "<infrastructure name=\"TOPIC\" host=\"localhost\" port=\"" + port + "\" connectionType=\"ACTMQ_TOPIC\"/>",
				service("Notify", "AMQ", oneway, "<destination request=\"NOTIFY.Q\"/>")
				+ service("Asf", "AMQ", oneway, "<destination request=\"ASF.Q\"/><serviceOptions><send/>"
						+ "<receive ASF=\"true\" minThreads=\"2\" maxThreads=\"4\"/></serviceOptions>")
				+ service("Jndi", "JNDI", oneway, "<destination request=\"dynamicQueues/JNDI.Q\"/>")
				+ service("News", "TOPIC", oneway, "<destination request=\"NEWS\"/>")
				+ requestReply("Reg", "recvTimeOut=\"5\" recvTimeOutTimeUnit=\"SECONDS\""));
		manager = MomTestSupport.start(xml);
	}

	@After
	public void tearDown() throws Exception {
		ServiceManager.close();
		broker.stop();
	}

	/** A started receiver whose listener puts each payload in the queue and notes the thread it came on. */
	private Service receiver(String name, final BlockingQueue<String> received) throws Exception {
		Service receiver = manager.getReceiverService(name);
		receiver.setListener(new OnewayMessageListener() {
			public void onMessage(MessageContext message) {
				// The thread names let the ASF test confirm that delivery went through the server
				// session threads.
				listenerThreads.add(Thread.currentThread().getName());
				received.add(message.getText());
			}

			public void onError(MessageContext msgCtx, MessagingException e) {
			}
		});
		receiver.start();
		return receiver;
	}

	/** Sends the payloads on the sender service and gives back, sorted, what the receiver got. */
	private String sendAndCollect(String name, BlockingQueue<String> received, String... payloads) throws Exception {
		Service sender = manager.getSenderService(name);
		sender.start();
		for (String payload : payloads) {
			sender.send(text(payload));
		}
		List<String> got = new ArrayList<String>();
		for (int i = 0; i < payloads.length; i++) {
			// A payload missing after five seconds adds null to the list. The TreeSet below then
			// throws on it, failing the test.
			got.add(received.poll(5, TimeUnit.SECONDS));
		}
		// Sorted and free of duplicates, so the comparison ignores arrival order, which can vary
		// across several receive threads.
		return new TreeSet<String>(got).toString();
	}

	@Test
	public void onewayReceiverGetsEachPayload() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		receiver("Notify", received);
		assertEquals("[first, second, third]", sendAndCollect("Notify", received, "first", "second", "third"));
	}

	@Test
	public void asfReceiverGetsMessagesThroughTheServerSessionPoolAndStopsCleanly() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		Service receiver = receiver("Asf", received);
		assertEquals("[m1, m2, m3, m4, m5]", sendAndCollect("Asf", received, "m1", "m2", "m3", "m4", "m5"));
		// Every recorded thread name must carry the pool's prefix, showing that no message was
		// handled on another thread.
		for (String thread : listenerThreads) {
			assertTrue(thread, thread.startsWith("Asf - MOM ServerSession Thread"));
		}

		receiver.stopListener();
		receiver.destroy();
		// Stopping the listener and destroying the receiver are expected to end every server
		// session thread. The check allows up to three seconds for them to go.
		long deadline = System.currentTimeMillis() + 3000;
		while (serverSessionThreads() > 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertEquals("server session threads left running", 0, serverSessionThreads());
		manager.getSenderService("Asf").send(text("after stop"));
		// A message sent after destroy must not reach the old listener within 300 ms.
		assertNull(received.poll(300, TimeUnit.MILLISECONDS));
	}

	private static int serverSessionThreads() {
		int count = 0;
		// The keys of getAllStackTraces are the JVM's live threads. isAlive drops any that ended
		// in the meantime.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.isAlive() && thread.getName().startsWith("Asf - MOM ServerSession Thread")) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void jndiQueueAndActiveMQTopicCarryMessages() throws Exception {
		BlockingQueue<String> queued = new LinkedBlockingQueue<String>();
		// The request name dynamicQueues/JNDI.Q lets ActiveMQ's JNDI context create the queue on
		// lookup.
		receiver("Jndi", queued);
		assertEquals("[via jndi]", sendAndCollect("Jndi", queued, "via jndi"));

		BlockingQueue<String> subscribed = new LinkedBlockingQueue<String>();
		// Subscribes before sending, because a topic keeps no message for a subscriber that
		// arrives later.
		receiver("News", subscribed);
		assertEquals("[headline]", sendAndCollect("News", subscribed, "headline"));
	}

	@Test
	public void registryListsFindsUnregistersAndCloses() throws Exception {
		Service provider = manager.getProviderService("Reg");
		provider.start();
		// Getting the consumer registers it even without start, so the registry holds both roles.
		manager.getService("Reg", Service.Mode.SYNCHRONOUS);
		TreeSet<String> registered = new TreeSet<String>();
		for (Service service : manager.getRegisteredServices()) {
			registered.add(service.getServiceName() + "/" + service.getRole());
		}
		assertEquals("[Reg/CONSUMER, Reg/PROVIDER]", registered.toString());
		// With both roles registered, a lookup by name alone returns the consumer.
		assertEquals(MOMConstants.Role.CONSUMER, manager.getServiceReference("Reg").getRole());
		assertNull(manager.getServiceReference("Nobody"));

		// Once the consumer is unregistered only the provider remains, and the name can be taken
		// again in POLL mode.
		manager.unregisterService("Reg", MOMConstants.Role.CONSUMER);
		assertEquals(1, manager.getRegisteredServices().size());
		assertEquals(Service.Mode.POLL, manager.getService("Reg", Service.Mode.POLL).getMode());

		// Closing stops running services and empties the registry, so the manager from a new start
		// lists no services.
		ServiceManager.close();
		assertEquals(Service.State.STOPPED, provider.getState());
		assertTrue(MomTestSupport.start(xml).getRegisteredServices().isEmpty());
	}

	private interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes only on a MessagingException with the given code. Any other exception propagates and
	 * fails the test.
	 */
	private static void assertFails(int code, Call call) throws Exception {
		try {
			call.run();
			fail("expected MessagingException " + code);
		} catch (MessagingException e) {
			assertEquals(e.getMessage(), code, e.getErrorCode());
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void senderWithoutReceiveDestinationsStartsAndSends() throws Exception {
		// the sender takes the service's reply side as its receive side: leave it without destinations
		Field store = ConfigurationManager.class.getDeclaredField("serviceStore");
		store.setAccessible(true);
		// Called first so that Notify's entry is in the store read on the next line.
		manager.getConfigurationManager().getServiceSchema("Notify", MOMConstants.Role.PROVIDER);
		ServiceAttributes notify = ((Map<String, ServiceAttributes>) store.get(manager.getConfigurationManager())).get("Notify");
		notify.getServiceOptions().getDestSendAttrs().setDestination((String[]) null);
		Service sender = manager.getSenderService("Notify");
		// Restored right after the sender is built, so the receiver built next still has its
		// destination.
		notify.getServiceOptions().getDestSendAttrs().setDestination(new String[] {"NOTIFY.Q"});
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		receiver("Notify", received);
		sender.start();
		sender.send(text("send only"));
		assertEquals("send only", received.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void mistakesComeBackAsMessagingExceptionsWithTheirCodes() throws Exception {
		final Service consumer = manager.getService("Reg", Service.Mode.SYNCHRONOUS);
		consumer.start();
		assertFails(1125, () -> consumer.receiveReply("id", 100));
		// POLL for Reg is refused while the SYNCHRONOUS consumer above is registered.
		assertFails(2005, () -> manager.getService("Reg", Service.Mode.POLL));
		// Starting a receiver that has no listener set fails.
		assertFails(1150, () -> manager.getReceiverService("Notify").start());
		// the failed start leaves the service stopped, so it takes its listener and starts
		assertEquals(Service.State.RUNNING, receiver("Notify", new LinkedBlockingQueue<String>()).getState());
		// Unregistering a name that was never registered fails.
		assertFails(2010, () -> manager.unregisterService("Nobody", MOMConstants.Role.PROVIDER));
	}
}

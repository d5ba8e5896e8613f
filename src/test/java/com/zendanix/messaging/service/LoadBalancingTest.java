/*
 * Runs two embedded brokers on separate free ports as infrastructures A and B, and checks how send
 * load balancing and failover spread messages between them. Most tests build a one-way LB service
 * on both brokers, send through its sender, then read each broker's LB.Q with a plain ActiveMQ
 * consumer to see which broker each message reached. The request/reply tests instead pair a
 * provider on both infrastructures with consumers bound to one each. The counting re-sort test
 * sets its sorter interval as a property before building the manager.
 */
package com.zendanix.messaging.service;

import static com.zendanix.messaging.MomTestSupport.config;
import static com.zendanix.messaging.MomTestSupport.infrastructure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zendanix.messaging.MomTestSupport;
import com.zendanix.messaging.util.MessagingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Load balancing and failover of services over two brokers, infrastructures A and B. */
public class LoadBalancingTest {
	private int portA, portB;
	private BrokerService brokerA, brokerB;
	private ServiceManager manager;

	/**
	 * A shared, stateless echo listener. onError ignores errors, so failures show up only as
	 * missing or wrong replies.
	 */
	private static final IMessageListener ECHO = new IMessageListener() {
		public void handle(MessageContext request, MessageContext response) throws Exception {
			response.setText("echo " + request.getText());
		}

		public void onError(MessageContext msgCtx, MessagingException e) {
		}
	};

	@Before
	public void setUp() throws Exception {
		portA = MomTestSupport.freePort();
		portB = MomTestSupport.freePort();
		brokerA = MomTestSupport.startBroker(portA);
		brokerB = MomTestSupport.startBroker(portB);
	}

	@After
	public void tearDown() throws Exception {
		ServiceManager.close();
		brokerA.stop();
		brokerB.stop();
	}

	private void start(String infraExtraA, String infraExtraB, String services) throws Exception {
		// The extra strings go into each infrastructure element, for example the failoverType
		// attributes.
		manager = MomTestSupport.start(config(infrastructure("A", portA, infraExtraA)
				+ infrastructure("B", portB, infraExtraB), services));
	}

	/** A oneway service on A and B whose sender sends with the given &lt;send&gt; attributes. */
	private static String oneway(String sendAttrs) {
		// Lists both A and B as infrastructures. The failover-type test rewrites this list to
		// A,B,C by string replacement.
		return "<serviceDefinition name=\"LB\" infrastructure=\"A,B\" oneway=\"true\"><destination request=\"LB.Q\"/>"
				+ "<serviceOptions><send " + sendAttrs + "/><receive/></serviceOptions></serviceDefinition>";
	}

	private Service sender() throws MessagingException {
		Service sender = manager.getSenderService("LB");
		sender.start();
		return sender;
	}

	private static void send(Service sender, String text) throws MessagingException {
		sender.send(MessageContextFactory.createMessageContext(text), 2000);
	}

	/** Texts of the messages waiting on a queue of the broker at port, read with a plain ActiveMQ consumer. */
	private static List<String> drain(int port, String queue) throws Exception {
		List<String> texts = new ArrayList<String>();
		Connection connection = new ActiveMQConnectionFactory("tcp://localhost:" + port).createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
			// Waits 500 ms for the first message and 200 ms for each one after. The loop stops at
			// the first receive that times out.
			for (Message m = consumer.receive(500); m != null; m = consumer.receive(200)) {
				// Any message that is not text is treated as a bytes message and decoded as UTF-8;
				// any other type would fail the cast.
				if (m instanceof TextMessage) {
					texts.add(((TextMessage) m).getText());
				} else {
					// getBodyLength returns a long, and the cast assumes the body fits in an int.
					byte[] bytes = new byte[(int) ((BytesMessage) m).getBodyLength()];
					((BytesMessage) m).readBytes(bytes);
					texts.add(new String(bytes, "UTF-8"));
				}
			}
		} finally {
			connection.close();
		}
		return texts;
	}

	@Test
	public void roundRobinAlternatesBetweenInfrastructures() throws Exception {
		start("", "", oneway("loadBalancerType=\"ROUNDROBIN\""));
		Service sender = sender();
		for (int i = 0; i < 4; i++) {
			send(sender, "m" + i);
		}
		List<String> onA = drain(portA, "LB.Q"), onB = drain(portB, "LB.Q");
		// Which infrastructure takes the first send is not fixed. The list holding m0 must hold
		// the even sends, and the other list the odd ones.
		List<String> first = onA.contains("m0") ? onA : onB;
		assertEquals("[m0, m2]", first.toString());
		assertEquals("[m1, m3]", (first == onA ? onB : onA).toString());
	}

	@Test
	public void failoverSendsToPrimaryThenToSecondaryWhenPrimaryStops() throws Exception {
		// A is PRIMARY and B is SECONDARY, so while A runs, FAILOVER sends everything to A.
		start("failoverType=\"PRIMARY\"", "failoverType=\"SECONDARY\"", oneway("loadBalancerType=\"FAILOVER\""));
		Service sender = sender();
		for (int i = 0; i < 3; i++) {
			send(sender, "p" + i);
		}
		assertEquals("[p0, p1, p2]", drain(portA, "LB.Q").toString());
		assertEquals("[]", drain(portB, "LB.Q").toString());
		brokerA.stop();
		brokerA.waitUntilStopped();
		// sends may fail until the loss of A is noticed; then they go to B
		List<String> sent = new ArrayList<String>();
		long deadline = System.currentTimeMillis() + 5000;
		// Only successful sends are recorded, and the loop stops after two. Each failure retries
		// after 50 ms until five seconds after A's stop.
		for (int i = 0; sent.size() < 2; i++) {
			try {
				send(sender, "s" + i);
				sent.add("s" + i);
			} catch (MessagingException e) {
				assertTrue("sends still failing", System.currentTimeMillis() < deadline);
				Thread.sleep(50);
			}
		}
		// Every recorded send reached B in order, and nothing else did.
		assertEquals(sent, drain(portB, "LB.Q"));
	}

	/** Failover needs PRIMARY/SECONDARY infrastructures, as many of each, and no plain ones beside them. */
	@Test
	public void failoverServiceRejectsInvalidFailoverTypes() throws Exception {
		String primary = "failoverType=\"PRIMARY\"", secondary = "failoverType=\"SECONDARY\"";
		// The three rejected layouts: no failover types at all; one PRIMARY beside two plain
		// infrastructures; one PRIMARY with two SECONDARY.
		String[][] cases = {{"", "", ""}, {primary, "", ""}, {primary, secondary, secondary}};
		for (String[] types : cases) {
			// C uses B's port, so it is a third infrastructure on the same broker.
			manager = MomTestSupport.start(config(infrastructure("A", portA, types[0]) + infrastructure("B", portB, types[1])
					+ infrastructure("C", portB, types[2]), oneway("loadBalancerType=\"FAILOVER\"").replace("A,B", "A,B,C")));
			try {
				// The rejection is expected when the sender is created, before any start.
				manager.getSenderService("LB");
				fail("created over " + Arrays.toString(types));
			} catch (MessagingException e) {
				assertEquals(2000, e.getErrorCode());
			}
		}
	}

	@Test
	public void countingSpreadsSends() throws Exception {
		start("", "", oneway("loadBalancerType=\"COUNTING\""));
		Service sender = sender();
		for (int i = 0; i < 6; i++) {
			send(sender, "c" + i);
		}
		// COUNTING is expected to split six one-way sends evenly, three per broker.
		assertEquals(3, drain(portA, "LB.Q").size());
		assertEquals(3, drain(portB, "LB.Q").size());
	}

	/**
	 * A provider on A and B (sending with the given attributes) answers consumers that are each on one
	 * infrastructure only: a reply sent on the other infrastructure never reaches its consumer.
	 */
	private void assertRepliesOnArrivalInfrastructure(String providerSendAttrs) throws Exception {
		// All three services share ECHO.REQ and ECHO.REP, so EchoA and EchoB reach the same
		// provider, each through one broker only.
		String destination = "<destination request=\"ECHO.REQ\" reply=\"ECHO.REP\"/>";
		start("", "", "<serviceDefinition name=\"Echo\" infrastructure=\"A,B\">" + destination
				+ "<serviceOptions><send " + providerSendAttrs + "/><receive/></serviceOptions></serviceDefinition>"
				+ "<serviceDefinition name=\"EchoA\" infrastructure=\"A\">" + destination + "</serviceDefinition>"
				+ "<serviceDefinition name=\"EchoB\" infrastructure=\"B\">" + destination + "</serviceDefinition>");
		Service provider = manager.getProviderService("Echo");
		provider.setListener(ECHO);
		provider.start();
		// Each name is used twice in a row. A provider that merely alternated infrastructures
		// would send one reply of each pair to the broker its consumer is not on.
		for (String name : new String[] {"EchoA", "EchoA", "EchoB", "EchoB"}) {
			Service consumer = manager.getService(name, Service.Mode.SYNCHRONOUS);
			consumer.start();
			// A reply sent over the other broker never arrives, so this call fails within its
			// timeout.
			assertEquals("echo " + name, consumer.sendAndReceive(MessageContextFactory.createMessageContext(name), 2000).getText());
		}
	}

	@Test
	public void contextRoundRobinProviderRepliesOnRequestInfrastructure() throws Exception {
		assertRepliesOnArrivalInfrastructure("loadBalancerType=\"CONTEXT_ROUNDROBIN\"");
	}

	@Test
	public void useReplyToProviderRepliesOnRequestInfrastructure() throws Exception {
		assertRepliesOnArrivalInfrastructure("useReplyTo=\"true\"");
	}

	/**
	 * Only A answers, so B's unanswered request keeps it the heavier context. Once the registry has re-sorted
	 * (every 100 ms here), each send starts from the lightest context, A, where the round robin would reach B.
	 */
	@Test
	public void countingResortSendsFirstToLeastLoadedInfrastructure() throws Exception {
		String destination = "<destination request=\"CNT.REQ\" reply=\"CNT.REP\"/>";
		// The Count consumer spans A and B with COUNTING and sorting factor 0. CountA listens on A
		// only, so a request that lands on B stays unanswered.
		Properties props = MomTestSupport.properties(config(infrastructure("A", portA, "") + infrastructure("B", portB, ""),
				"<serviceDefinition name=\"Count\" infrastructure=\"A,B\" recvTimeOut=\"5\" recvTimeOutTimeUnit=\"SECONDS\">"
				+ destination + "<serviceOptions><send loadBalancerType=\"COUNTING\" countingLBSortingFactor=\"0\"/><receive/>"
				+ "</serviceOptions></serviceDefinition>"
				+ "<serviceDefinition name=\"CountA\" infrastructure=\"A\">" + destination + "</serviceDefinition>"));
		// The registry re-sorts every 100 ms, making the re-sort happen between the spaced sends
		// below.
		props.setProperty("mom.countingLoadBalancer.sorter.interval", "100");
		ServiceManager.close();
		manager = ServiceManager.getInstance(props);
		Service provider = manager.getProviderService("CountA");
		provider.setListener(ECHO);
		provider.start();
		final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
		// ASYNCHRONOUS, so a send returns without waiting. The unanswered request on B stays
		// outstanding while replies from A arrive on the listener.
		Service consumer = manager.getService("Count", Service.Mode.ASYNCHRONOUS);
		consumer.setListener(new IMessageListener() {
			public void handle(MessageContext request, MessageContext response) throws Exception {
				// Strips the echo prefix, so replies compare directly with the sent texts.
				replies.add(response.getText().substring("echo ".length()));
			}

			public void onError(MessageContext msgCtx, MessagingException e) {
			}
		});
		consumer.start();
		// Before any sort, a and b go to different brokers. The assertion that a is answered shows
		// a went to A, leaving b pending on B.
		send(consumer, "a");
		send(consumer, "b");
		assertEquals("a", replies.poll(2, TimeUnit.SECONDS));
		for (int i = 0; i < 3; i++) {
			// 250 ms allows at least two sorter runs at 100 ms between sends, so each send sees
			// the re-sorted order with A first.
			Thread.sleep(250);
			send(consumer, "a" + i);
			// Each of the three sends is answered only if it went to A.
			assertEquals("a" + i, replies.poll(2, TimeUnit.SECONDS));
		}
	}
}

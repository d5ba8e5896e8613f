/*
 * Starts an embedded broker on a free port for each test and configures six AMQ services through
 * one ServiceManager. It then drives request/reply through the public Service API in synchronous,
 * asynchronous and poll modes. The request/reply services use NAME.REQ and NAME.REP, each with its
 * own receive timeout; Drop is oneway, and Fault turns on exception unmarshalling. One test
 * reaches below the proxy with reflection to run a MessageReceiverCallable directly and to read
 * the receive-timeout counters from the static metrics collector. tearDown closes the
 * ServiceManager before stopping the broker.
 */
package com.zendanix.messaging.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendanix.messaging.MomTestSupport;
import com.zendanix.messaging.logging.ICEMetricsCollector;
import com.zendanix.messaging.logging.MOMMetricsCollector;
import com.zendanix.messaging.service.impl.MessageContextImpl;
import com.zendanix.messaging.service.impl.MessageReceiverCallable;
import com.zendanix.messaging.service.impl.ServiceImpl;
import com.zendanix.messaging.service.impl.ServiceInvocationHandler;
import com.zendanix.messaging.util.MessagingException;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Request/reply through ServiceManager and Service: synchronous, asynchronous, poll, error reply. */
public class RequestReplyTest {
	private BrokerService broker;
	private ServiceManager manager;

	/**
	 * Builds one serviceDefinition element; attrs is inserted raw into the start tag and
	 * destination becomes its body, so callers must pass well-formed XML fragments.
	 */
	static String service(String name, String infrastructure, String attrs, String destination) {
		return "<serviceDefinition name=\"" + name + "\" infrastructure=\"" + infrastructure + "\" " + attrs + ">"
				+ destination + "</serviceDefinition>";
	}

	/**
	 * For Echo this yields request queue Echo.REQ and reply queue Echo.REP on the AMQ
	 * infrastructure.
	 */
	static String requestReply(String name, String attrs) {
		return service(name, "AMQ", attrs, "<destination request=\"" + name + ".REQ\" reply=\"" + name + ".REP\"/>");
	}

	@Before
	public void setUp() throws Exception {
		int port = MomTestSupport.freePort();
		broker = MomTestSupport.startBroker(port);
		// Every service the tests use is declared in this one configuration. Slow's 300 ms
		// recvTimeOut is the value the timeout test measures against; the others allow seconds, so
		// only Slow is expected to time out.
		manager = MomTestSupport.start(MomTestSupport.config(MomTestSupport.infrastructure("AMQ", port, ""),
				requestReply("Echo", "recvTimeOut=\"5\" recvTimeOutTimeUnit=\"SECONDS\"")
				+ requestReply("Async", "recvTimeOut=\"3\" recvTimeOutTimeUnit=\"SECONDS\"")
				+ requestReply("Slow", "recvTimeOut=\"300\" recvTimeOutTimeUnit=\"MILLISECONDS\"")
				+ requestReply("Poll", "recvTimeOut=\"5\" recvTimeOutTimeUnit=\"SECONDS\"")
				+ service("Drop", "AMQ", "oneway=\"true\"", "<destination request=\"DROP.Q\"/>")
				+ requestReply("Fault", "recvTimeOut=\"5\" recvTimeOutTimeUnit=\"SECONDS\" enableExceptionUnMarshalling=\"true\"")));
	}

	@After
	public void tearDown() throws Exception {
		// ServiceManager.close is static, so it closes the manager started in setUp; it runs
		// before broker.stop, while the broker the services are connected to is still running.
		ServiceManager.close();
		broker.stop();
	}

	static MessageContext text(String text) throws MessagingException {
		return MessageContextFactory.createMessageContext(text);
	}

	@Test
	public void synchronousRepliesMatchTheirRequestsWhenSeveralAreInFlight() throws Exception {
		MomTestSupport.echoProvider(manager, "Echo", 100);
		final Service consumer = manager.getService("Echo", Service.Mode.SYNCHRONOUS);
		consumer.start();
		// Six threads let all six requests be outstanding at once; each caller blocks in
		// sendAndReceive for up to 5000 ms.
		ExecutorService callers = Executors.newFixedThreadPool(6);
		try {
			List<Future<String>> replies = new ArrayList<Future<String>>();
			for (int i = 0; i < 6; i++) {
				final String payload = "request " + i;
				replies.add(callers.submit(() -> consumer.sendAndReceive(text(payload), 5000).getText()));
			}
			for (int i = 0; i < 6; i++) {
				// Each future must hold the echo of its own payload: the call that sent "request
				// 3" must get "echo request 3", so a reply handed to another waiting caller shows
				// up as a mismatch.
				assertEquals("echo request " + i, replies.get(i).get(10, TimeUnit.SECONDS));
			}
		} finally {
			callers.shutdownNow();
		}
	}

	@Test
	public void asynchronousConsumerGetsRepliesAnAsynchronousProviderSendsLater() throws Exception {
		// The provider listener only parks each response here, so no reply leaves until the test
		// thread calls provider.send after the listener has returned.
		final BlockingQueue<MessageContext> pending = new LinkedBlockingQueue<MessageContext>();
		Service provider = manager.getProviderService("Async", Service.Mode.ASYNCHRONOUS);
		provider.setListener(new IMessageListener() {
			public void handle(MessageContext request, MessageContext response) {
				response.setText("later " + request.getText());
				pending.add(response);
			}

			public void onError(MessageContext msgCtx, MessagingException e) {
			}
		});
		provider.start();

		final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
		Service consumer = manager.getService("Async", Service.Mode.ASYNCHRONOUS);
		consumer.setListener(new IMessageListener() {
			public void handle(MessageContext request, MessageContext response) {
				replies.add(request.getText() + " -> " + response.getText());
			}

			public void onError(MessageContext msgCtx, MessagingException e) {
			}
		});
		consumer.start();
		consumer.send(text("a"));
		consumer.send(text("b"));

		// Sending each parked response releases the reply for the request it was created with; a
		// missing request fails after 5 seconds.
		for (int i = 0; i < 2; i++) {
			MessageContext response = pending.poll(5, TimeUnit.SECONDS);
			assertNotNull("provider got no request", response);
			provider.send(response);
		}
		List<String> got = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			got.add(replies.poll(5, TimeUnit.SECONDS));
		}
		// Replies may arrive in either order, so they are sorted before comparison; a reply that
		// never came appears as null in the list.
		Collections.sort(got);
		assertEquals("[a -> later a, b -> later b]", got.toString());
	}

	@Test
	public void asynchronousRequestTimesOutAndItsLateReplyGoesToTheLateResponseListener() throws Exception {
		// The test relies on the echo provider answering Slow later than its 300 ms recvTimeOut,
		// so the timeout fires first and the reply arrives afterwards.
		MomTestSupport.echoProvider(manager, "Slow", 1000);
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		Service consumer = manager.getService("Slow", Service.Mode.ASYNCHRONOUS);
		consumer.setListener(new IMessageListener() {
			public void handle(MessageContext request, MessageContext response) {
				events.add("reply " + response.getText());
			}

			public void onError(MessageContext msgCtx, MessagingException e) {
			}
		});
		consumer.setTimeoutListener(new TimeoutListener() {
			public void onTimeout(MessageContext msgCtx) {
				events.add("timeout " + msgCtx.getText());
			}
		});
		consumer.setLateResponseListener(new LateResponseListener() {
			public void delayedReply(MessageContext msgCtx) {
				events.add("late " + msgCtx.getText());
			}
		});
		consumer.start();
		long sent = System.currentTimeMillis();
		consumer.send(text("slow"));

		// Expected order: the timeout listener fires with the request text, then the reply goes to
		// the late response listener instead of handle, so no "reply ..." event may come first.
		assertEquals("timeout slow", events.poll(3, TimeUnit.SECONDS));
		// At least the configured 300 ms must have passed since the send before the timeout was
		// reported.
		assertTrue("timed out before recvTimeOut", System.currentTimeMillis() - sent >= 300);
		assertEquals("late echo slow", events.poll(3, TimeUnit.SECONDS));
	}

	@Test
	public void pollConsumerReceivesEachReplyByItsId() throws Exception {
		MomTestSupport.echoProvider(manager, "Poll", 0);
		Service consumer = manager.getConsumerService("Poll", Service.Mode.POLL);
		consumer.start();
		// sendRequest returns an id for each request without waiting; the replies are fetched by
		// those ids later.
		String first = consumer.sendRequest(text("one"));
		String second = consumer.sendRequest(text("two"));
		// Fetched in reverse order of sending, so each reply must be matched by its id rather than
		// taken in arrival order.
		assertEquals("echo two", consumer.receiveReply(second, 3000).getText());
		assertEquals("echo one", consumer.receiveReply(first, 3000).getText());

		// no reply for the id: null, also when the receiving thread ends before receiveReply stops waiting
		Object delegate = field(ServiceInvocationHandler.class, Proxy.getInvocationHandler(consumer), "delegateRef");
		Object facade = field(ServiceImpl.class, ((AtomicReference<?>) delegate).get(), "consumer");
		// The first public constructor gets the facade, the id of the already answered first
		// request and 50L; that reply was consumed above, so nothing can match and call returns
		// null.
		Callable<?> receive = (Callable<?>) MessageReceiverCallable.class.getConstructors()[0].newInstance(facade, first, 50L);
		assertNull(receive.call());
		// and the receive that ended without a message is counted as a timeout
		Object metrics = field(MOMMetricsCollector.class, null, "metricsCollector");
		String counts = String.valueOf(field(ICEMetricsCollector.class, metrics, "metricsCollector"));
		assertTrue(counts, counts.contains("Poll:MOMReceiveTimeout timeout=1"));
	}

	@Test
	public void copiedContextKeepsItsOwnUserProperties() throws Exception {
		MessageContextImpl original = (MessageContextImpl) text("a");
		// The copy is built with the false flag; a property set on it must not show on the
		// original, so the two do not share user properties.
		new MessageContextImpl(original, false).setUserProperty("copy", "yes");
		assertNull(original.getUserProperty("copy"));
	}

	/**
	 * Reads a field declared exactly on type, private or not; pass null as target for a static
	 * field. getDeclaredField does not search superclasses.
	 */
	private static Object field(Class<?> type, Object target, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	@Test
	public void pollReceiveWithoutIdTakesTheFirstMessage() throws Exception {
		// Drop is oneway with only a request queue, so the poll consumer reads DROP.Q directly.
		Service receiver = manager.getConsumerService("Drop", Service.Mode.POLL);
		receiver.start();
		Service sender = manager.getSenderService("Drop");
		sender.start();
		sender.send(text("note"));
		// A null id means no correlation: receiveReply returns the first message on the queue,
		// here the one just sent.
		assertEquals("note", receiver.receiveReply(null, 3000).getText());
	}

	@Test
	public void serviceExceptionSetByTheProviderComesBackToTheConsumer() throws Exception {
		// Fault is the service configured with enableExceptionUnMarshalling="true".
		Service provider = manager.getProviderService("Fault");
		provider.setListener(new IMessageListener() {
			public void handle(MessageContext request, MessageContext response) {
				// The assertions below read this back as code "E42", message "no seats" taken from
				// the cause, and the cause's toString as error cause.
				response.setServiceException(new ServiceException("refused", new IllegalStateException("no seats"), "E42"));
			}

			public void onError(MessageContext msgCtx, MessagingException e) {
			}
		});
		provider.start();
		Service consumer = manager.getService("Fault", Service.Mode.SYNCHRONOUS);
		consumer.start();
		ServiceException fault = consumer.sendAndReceive(text("book"), 5000).getServiceException();
		assertNotNull("no ServiceException in the reply", fault);
		assertEquals("E42", fault.getErrorCode());
		assertEquals("no seats", fault.getErrorMessage());
		assertEquals("java.lang.IllegalStateException: no seats", fault.getErrorCause());
	}

	@Test
	public void serviceExceptionXmlWithADoctypeIsNotUnmarshalled() {
		// The errorMessage attribute refers to entity m, which only the DOCTYPE below defines.
		String plain = "<serviceException errorCode=\"E1\" errorCause=\"c\" errorMessage=\"&m;\"><stackTrace/></serviceException>";
		// With the DOCTYPE in front, fromXML returns null instead of a resolved exception; the
		// same element with the text written out parses and yields "refused".
		assertNull(ServiceException.fromXML("<?xml version=\"1.0\"?><!DOCTYPE serviceException [<!ENTITY m \"refused\">]>" + plain));
		assertEquals("refused", ServiceException.fromXML(plain.replace("&m;", "refused")).getErrorMessage());
	}
}

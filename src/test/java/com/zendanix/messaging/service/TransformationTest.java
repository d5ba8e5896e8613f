/*
 * Checks the send and receive transformations against a live embedded broker by running a provider
 * and a synchronous consumer that share one transformation setting. start builds both services
 * and, optionally, a relay between them. The relay records each request the consumer puts on the
 * wire in the wire list, so tests can inspect the raw JMS message after the round trip. It can
 * also clear the message's properties, so the provider sees only the body. The Echo listener
 * returns the request payload with a REPLY_PROP user property and keeps what the provider
 * received, or the error it reported.
 */
package com.zendanix.messaging.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendanix.messaging.MomTestSupport;
import com.zendanix.messaging.protocol.rppc.RPPCMessage;
import com.zendanix.messaging.service.impl.MessageContextImpl;
import com.zendanix.messaging.service.impl.MessageEnvelope;
import com.zendanix.messaging.transform.BytesMessageTransformer;
import com.zendanix.messaging.transform.DefaultMessageTransformer;
import com.zendanix.messaging.transform.MessageTransformer;
import com.zendanix.messaging.util.MessagingException;
import com.zendanix.messaging.util.SabreUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQBytesMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Send/receive transformations between a consumer service and a provider service. Where the wire
 * matters, the consumer sends to X.REQ, a plain JMS relay records each request and forwards it to
 * X.IN where the provider listens; replies go straight to X.REP.
 */
public class TransformationTest {
	/**
	 * 300 copies of the 8-byte "payload-" give 2,400 bytes, above the 1 KB threshold used below;
	 * new char[300] starts as NUL characters, each of which is replaced by the word.
	 */
	private static final byte[] BIG = new String(new char[300]).replace("\0", "payload-").getBytes(StandardCharsets.ISO_8859_1);

	private BrokerService broker;
	private int port;
	private Connection relayConnection;
	/**
	 * Filled on the relay's listener thread and read on the test thread, hence a copy-on-write
	 * list; index 0 is the first request relayed.
	 */
	private final List<Message> wire = new CopyOnWriteArrayList<Message>();
	/**
	 * A fresh Echo comes with each test instance, so its latch and fields start empty for every
	 * test.
	 */
	private final Echo echo = new Echo();
	private Service consumer;

	@Before
	public void setUp() throws Exception {
		port = MomTestSupport.freePort();
		broker = MomTestSupport.startBroker(port);
	}

	@After
	public void tearDown() throws Exception {
		ServiceManager.close();
		if (relayConnection != null) {
			relayConnection.close();
		}
		broker.stop();
	}

	/** Starts provider X.IN -> X.REP and consumer X.REQ|X.IN -> X.REP with the same transformations. */
	private void start(String transformations, String send, String options, boolean relay, boolean stripProperties) throws Exception {
		// Without the relay the consumer writes straight to X.IN, the provider's queue; with it,
		// requests reach X.IN only through relay.
		String consumerRequest = relay ? "X.REQ" : "X.IN";
		ServiceManager manager = MomTestSupport.start(MomTestSupport.config(MomTestSupport.infrastructure("AMQ", port, ""),
				service("Cons", consumerRequest, transformations, send, options) + service("Prov", "X.IN", transformations, send, options)));
		// relayConnection stays null when no relay is made, which is why tearDown checks it before
		// closing.
		if (relay) {
			relay(stripProperties);
		}
		Service provider = manager.getProviderService("Prov");
		provider.setListener(echo);
		provider.start();
		consumer = manager.getService("Cons", Service.Mode.SYNCHRONOUS);
		consumer.start();
	}

	/**
	 * Both services get identical send and receive transformations, a send element carrying the
	 * given attributes, and any extra options XML after receive.
	 */
	private static String service(String name, String request, String transformations, String send, String options) {
		return "<serviceDefinition name=\"" + name + "\" infrastructure=\"AMQ\" recvTimeOut=\"5\" recvTimeOutTimeUnit=\"SECONDS\""
				+ " sendTransformation=\"" + transformations + "\" receiveTransformation=\"" + transformations + "\">"
				+ "<destination request=\"" + request + "\" reply=\"X.REP\"/>"
				+ "<serviceOptions><send " + send + "/><receive/>" + options + "</serviceOptions></serviceDefinition>";
	}

	/** Records what the consumer puts on X.REQ and forwards it to X.IN, optionally without its JMS properties. */
	private void relay(final boolean stripProperties) throws JMSException {
		relayConnection = new ActiveMQConnectionFactory("tcp://localhost:" + port).createConnection();
		Session session = relayConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		final MessageProducer forward = session.createProducer(session.createQueue("X.IN"));
		session.createConsumer(session.createQueue("X.REQ")).setMessageListener(new MessageListener() {
			public void onMessage(Message message) {
				try {
					// The recorded message is the same object that is then cleared and forwarded,
					// so with stripping on, the entry in wire loses its properties too; the only
					// test that strips reads just its body.
					wire.add(message);
					if (stripProperties) {
						message.clearProperties(); // as a non-JMS peer gets it: the RPPC frame only
					}
					forward.send(message);
				} catch (JMSException e) {
					// onMessage cannot throw JMSException, so failures are rethrown unchecked on
					// the relay's listener thread.
					throw new RuntimeException(e);
				}
			}
		});
		// The listener gets no messages until the connection is started.
		relayConnection.start();
	}

	private MessageContext call(MessageContext request) throws MessagingException {
		// Waits up to 5000 ms; a null reply fails here with a clear message rather than later in
		// the caller.
		MessageContext reply = consumer.sendAndReceive(request, 5000);
		assertNotNull("no reply", reply);
		return reply;
	}

	private static byte[] body(Message message) throws JMSException {
		BytesMessage bytes = (BytesMessage) message;
		// reset puts the message in read-only mode at the start of its body. getBodyLength needs
		// that mode, and it also lets a message that was just written, or read before, be read
		// again from the beginning.
		bytes.reset();
		// Bodies in these tests are a few kilobytes at most, well inside the int range.
		byte[] body = new byte[(int) bytes.getBodyLength()];
		bytes.readBytes(body);
		return body;
	}

	private static byte[] gunzip(byte[] gzip) throws Exception {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		// read returns -1 at end of stream, which ends the loop.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	public void compressGzipsPayloadsAboveTheThresholdOnly() throws Exception {
		// With a 1 KILOBYTES threshold, the 2,400-byte BIG is compressed and the 600-byte payload
		// below is not, although 600 would exceed a threshold of 1 counted in bytes.
		start("COMPRESS", "compressionThreshold=\"1\" compressionThresholdUnit=\"KILOBYTES\"", "", true, false);

		assertArrayEquals(BIG, call(MessageContextFactory.createMessageContext(BIG)).getBytes());
		// wire holds the request as the consumer sent it, before the provider's receive side
		// inflated it.
		Message big = wire.get(0);
		assertEquals("true", big.getStringProperty(MessageContext.COMPRESSED_PAYLOAD));
		assertArrayEquals(BIG, gunzip(body(big)));

		// 600 bytes: below 1 KB, so the unit counts
		byte[] small = new String(BIG, 0, 600, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1);
		assertArrayEquals(small, call(MessageContextFactory.createMessageContext(small)).getBytes());
		Message plain = wire.get(1);
		// Below the threshold the flag property is absent altogether, not set to false, and the
		// body is the raw bytes.
		assertFalse(plain.propertyExists(MessageContext.COMPRESSED_PAYLOAD));
		assertArrayEquals(small, body(plain));
	}

	/** The frame built on send is parsed back on receive; the provider only has the frame. */
	@Test
	public void rppcFramesRequestWithSendHeadersEbcdicPayloadAndCorrelatesReplyThroughCTO() throws Exception {
		// The send options fill the RPPC header fields; stripping properties in the relay means
		// the provider must rebuild everything from the frame bytes.
		start("RPPC", "RPPCApplID=\"APP1\" RPPCCityCode=\"DFW\" RPPCCarrierCode=\"AA\" RPPCEbcdicConversion=\"true\"", "", true, true);
		MessageContext request = MessageContextFactory.createMessageContext("HELLO RPPC".getBytes(StandardCharsets.ISO_8859_1));
		RPPCHeader header = new RPPCHeader();
		header.setLniata("1A2B3C");
		// Lniata comes from the per-message header on the context, unlike the application, city
		// and carrier codes taken from configuration.
		request.setRppcHeader(header);

		MessageContext reply = call(request);
		assertEquals("HELLO RPPC", new String(reply.getBytes(), StandardCharsets.ISO_8859_1));

		// Parses the frame exactly as it crossed the wire, apart from the provider's receive
		// transformation.
		RPPCMessage frame = RPPCMessage.parse(body(wire.get(0)));
		assertNotNull(frame.getMQHHeader());
		assertNotNull(frame.getMEOHeader());
		// With EBCDIC conversion on, the payload fragment is the EBCDIC encoding of the text,
		// while both ends deal in ISO-8859-1 bytes.
		assertArrayEquals("HELLO RPPC".getBytes("IBM037"), frame.getFragmentPayload(0));
		// The CTO header carries the request's RefToMessageID, converted back to ASCII here; the
		// reply carries the same value, which ties it to the request.
		String ctoReference = SabreUtils.convertSabre2Ascii(frame.getCTOHeader().getData(), 0);
		assertEquals(request.getRefToMessageID(), ctoReference);
		assertEquals(ctoReference, reply.getRefToMessageID());

		// The provider's view, built from the frame alone: the payload, the header fields from
		// configuration and request, and the same reference.
		assertEquals("HELLO RPPC", new String(echo.request.getBytes(), StandardCharsets.ISO_8859_1));
		RPPCHeader received = echo.request.getRppcHeader();
		assertEquals("APP1", received.getApplicationId());
		assertEquals("DFW", received.getCityCode());
		assertEquals("AA", received.getCarrierCode());
		assertEquals("1A2B3C", received.getLniata());
		assertEquals(ctoReference, echo.request.getRefToMessageID());
	}

	@Test
	public void textTravelsAsTextMessage() throws Exception {
		start("TEXT", "", "", true, false);
		assertEquals("hello text", call(MessageContextFactory.createMessageContext("hello text")).getText());
		assertEquals("hello text", ((TextMessage) wire.get(0)).getText());
	}

	@Test
	public void jmsPropertiesSetOnTheContextArriveOnTheOtherSide() throws Exception {
		// No relay here, so the JMS properties reach the provider untouched; supportJMSProperties
		// is passed inside serviceOptions.
		start("BYTES", "", "<supportJMSProperties>true</supportJMSProperties>", false, false);
		MessageContext request = MessageContextFactory.createMessageContext("props");
		request.setUserProperty("ORDER", "42");
		MessageContext reply = call(request);
		assertEquals("42", echo.request.getUserProperty("ORDER"));
		// REPLY_PROP is set by Echo on the response and must survive the trip back.
		assertEquals("pong", reply.getUserProperty("REPLY_PROP"));
	}

	/**
	 * The receive chain undoes the send chain: RPPC unframes, then COMPRESS inflates. The gzip of
	 * 4,000 random bytes holds every byte value, so the EBCDIC conversion has to give each one back.
	 */
	@Test
	public void compressAndRppcTogetherRoundTripThePayload() throws Exception {
		// With a threshold of 100 BYTES, the 4,000-byte payload is always compressed before RPPC
		// frames it.
		start("COMPRESS,RPPC", "compressionThreshold=\"100\" compressionThresholdUnit=\"BYTES\" RPPCEbcdicConversion=\"true\"",
				"", false, false);
		byte[] payload = new byte[4000];
		// A fixed seed keeps the payload the same on every run.
		new Random(14).nextBytes(payload);
		assertArrayEquals(payload, call(MessageContextFactory.createMessageContext(payload)).getBytes());
		assertArrayEquals(payload, echo.request.getBytes());
		// After the payload is inflated, the compression flag is still visible to the provider as
		// a user property.
		assertNotNull(echo.request.getUserProperty(MessageContext.COMPRESSED_PAYLOAD));
	}

	/** A request flagged as compressed whose payload is no gzip reaches the provider's onError, not its handle. */
	@Test
	public void undecompressableRequestIsAnErrorNotAPayload() throws Exception {
		start("COMPRESS", "compressionThreshold=\"100\" compressionThresholdUnit=\"BYTES\"", "", false, false);
		// A plain JMS connection bypasses the consumer service, so the request can carry the
		// compression flag over a body that is no gzip.
		Connection connection = new ActiveMQConnectionFactory("tcp://localhost:" + port).createConnection();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			BytesMessage request = session.createBytesMessage();
			request.writeBytes("not gzip".getBytes(StandardCharsets.ISO_8859_1));
			request.setStringProperty(MessageContext.COMPRESSED_PAYLOAD, "true");
			request.setJMSReplyTo(session.createQueue("X.REP"));
			session.createProducer(session.createQueue("X.IN")).send(request);
			// done is counted down by handle and by onError alike, so the await only shows that
			// one of them ran; the two assertions after it tell which.
			assertTrue("neither handled nor reported", echo.done.await(5, TimeUnit.SECONDS));
		} finally {
			connection.close();
		}
		assertNull(echo.request);
		assertNotNull(echo.error);
	}

	/** The BYTES transformer placed behind the default one leaves the message to it. */
	@Test
	public void bytesTransformerInAChainLeavesTheBodyToTheDefault() throws Exception {
		// The default transformer comes first, with the BYTES transformer chained after it.
		MessageTransformer<Message> chain = new DefaultMessageTransformer().setNextTransformer(new BytesMessageTransformer());
		MessageEnvelope envelope = new MessageEnvelope(new MessageContextImpl("chained".getBytes(StandardCharsets.ISO_8859_1)));
		ActiveMQBytesMessage message = new ActiveMQBytesMessage();
		// The body written through the chain must be the context's payload unchanged.
		chain.onMessageOut(envelope, message, null);
		assertEquals("chained", new String(body(message), StandardCharsets.ISO_8859_1));
	}

	/** Echoes the request payload with a reply property, and keeps the request or the error. */
	private static class Echo implements IMessageListener {
		/**
		 * Written on the provider's listener thread and read on the test thread, hence volatile;
		 * request stays null if handle never runs.
		 */
		volatile MessageContext request;
		volatile MessagingException error;
		/**
		 * With a count of one, the first call to handle or onError releases the waiting test.
		 */
		final CountDownLatch done = new CountDownLatch(1);

		public void handle(MessageContext request, MessageContext response) throws Exception {
			this.request = request;
			response.setBytes(request.getBytes());
			response.setUserProperty("REPLY_PROP", "pong");
			done.countDown();
		}

		public void onError(MessageContext msgCtx, MessagingException e) {
			error = e;
			done.countDown();
		}
	}
}

/*
 * Works below the Service API on a MomBootstrap built straight from properties, with one oneway
 * service, Work, on WORK.Q over an embedded broker. One test races two threads into
 * ConnectionManager.getConnection. Another drives SessionReconnectionHandler with a stub consumer
 * whose listener always fails to start, and counts the attempts. A third calls
 * ProducerFacade.processSend directly on the calling thread. tearDown closes the bootstrap before
 * stopping the broker.
 */
package com.zendanix.messaging.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zendanix.messaging.MomTestSupport;
import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.config.ServiceSchema;
import com.zendanix.messaging.service.MessageContext;
import com.zendanix.messaging.service.MessageContextFactory;
import com.zendanix.messaging.service.OnewayMessageListener;
import com.zendanix.messaging.service.Service;
import com.zendanix.messaging.util.MessagingException;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Connections, session reconnection and sends on the calling thread, below the Service API. */
public class ConnectionResourcesTest {
	private BrokerService broker;
	private MomBootstrap bootstrap;

	@Before
	public void setUp() throws Exception {
		int port = MomTestSupport.freePort();
		broker = MomTestSupport.startBroker(port);
		bootstrap = new MomBootstrap(MomTestSupport.properties(MomTestSupport.config(MomTestSupport.infrastructure("AMQ", port, ""),
				"<serviceDefinition name=\"Work\" infrastructure=\"AMQ\" oneway=\"true\"><destination request=\"WORK.Q\"/></serviceDefinition>")));
	}

	@After
	public void tearDown() throws Exception {
		bootstrap.close();
		broker.stop();
	}

	@Test
	public void firstConnectionsAskedAtOnceForOneTransportAreOne() throws Exception {
		// Binding context for the provider role of Work; only the first entry of the returned list
		// is used.
		final BindingContext bCtx = bootstrap.getServiceContextResolver().getBindingContexts(
				bootstrap.getConfigurationManager().getServiceSchema("Work", MOMConstants.Role.PROVIDER)).get(0);
		// Both threads wait at the barrier and then ask for a connection together, so the first
		// connection for this transport is requested concurrently; assertSame requires that both
		// get one shared instance.
		final CyclicBarrier bothReady = new CyclicBarrier(2);
		Callable<Connection> connect = new Callable<Connection>() {
			public Connection call() throws Exception {
				bothReady.await();
				return bootstrap.getConnectionManager().getConnection(bCtx);
			}
		};
		ExecutorService threads = Executors.newFixedThreadPool(2);
		try {
			Future<Connection> one = threads.submit(connect), other = threads.submit(connect);
			assertSame(one.get(10, TimeUnit.SECONDS), other.get(10, TimeUnit.SECONDS));
		} finally {
			threads.shutdownNow();
		}
	}

	@Test
	public void listenerThatKeepsFailingToStartIsRetriedAtTheReconnectInterval() throws Exception {
		ServiceSchema schema = bootstrap.getConfigurationManager().getServiceSchema("Work", MOMConstants.Role.CONSUMER);
		BindingContext bCtx = bootstrap.getServiceContextResolver().getBindingContexts(schema).get(0);
		AtomicInteger starts = new AtomicInteger();
		// The RTContext wraps the stub below, so every attempt to restart the listener ends with
		// startListener throwing.
		RTContext rtCtx = new RTContext(null, failingToStart(schema, starts), bCtx, false);
		// The registry stub answers true for every service name and role.
		SessionReconnectionHandler handler = new SessionReconnectionHandler(rtCtx, new ServiceRegistry() {
			@Override
			public boolean isListenerRunning(String serviceName, MOMConstants.Role role) {
				return true;
			}
		});
		Thread reconnecting = new Thread(handler);
		reconnecting.start();
		// Lets the handler run for about 500 ms before stopping it. With 200 ms between attempts,
		// about three starts fit in that time; the bound of 4 allows one more.
		Thread.sleep(500);
		handler.stopConnecting();
		reconnecting.join(5000);
		// the infrastructure's reconnect interval is 200 ms
		assertTrue(starts.get() + " listener starts in 500 ms", starts.get() <= 4);
	}

	@Test
	public void sendOnTheCallingThreadWithNegativeTimeoutSends() throws Exception {
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		Service receiver = bootstrap.getReceiverService("Work");
		receiver.setListener(new OnewayMessageListener() {
			public void onMessage(MessageContext message) {
				received.add(message.getText());
			}

			public void onError(MessageContext msgCtx, MessagingException e) {
			}
		});
		receiver.start();
		Service sender = bootstrap.getSenderService("Work");
		sender.start();
		// The proxy's handler returns the ServiceImpl delegate, whose producer field is reachable
		// from this package.
		ProducerFacade producer = ((ServiceImpl) ((ServiceInvocationHandler) Proxy.getInvocationHandler(sender)).getDelegate()).producer;
		MessageEnvelope msgEnv = new MessageEnvelope((MessageContextImpl) MessageContextFactory.createMessageContext("now"));
		// Called directly with -1 as the timeout; the result must be non-null and the message must
		// still reach the receiver.
		assertNotNull(producer.processSend(msgEnv, -1, 0, false, System.currentTimeMillis()));
		assertEquals("now", received.poll(5, TimeUnit.SECONDS));
	}

	/** A consumer whose resources are always created and whose listener never starts. */
	private static Consumer failingToStart(final ServiceSchema schema, final AtomicInteger starts) {
		// Each method is a no-op or returns null, except getDestination, getServiceSchema and
		// getRole; startListener counts the call before throwing a CRITICAL MessagingException.
		return new Consumer() {
			public String getDestination() {
				return "WORK.Q";
			}

			public MessageConsumer getConsumer() {
				return null;
			}

			public void setMessageListener(MessageListener listener) {
			}

			public MessageListener getMessageListener() {
				return null;
			}

			public void startListener() throws MessagingException {
				starts.incrementAndGet();
				throw new MessagingException(1130, MessagingException.Severity.CRITICAL, "Error starting MessageListener");
			}

			public void stopListener() {
			}

			public boolean close() {
				return true;
			}

			public void recoverSession() {
			}

			public MessageConsumer createConsumer(BindingContext bindingContext, String requestQueue) {
				return null;
			}

			public void createResources(BindingContext bindingContext) {
			}

			public String getMessageSelector() {
				return null;
			}

			public ServiceSchema getServiceSchema() {
				return schema;
			}

			public MOMConstants.Role getRole() {
				return MOMConstants.Role.CONSUMER;
			}
		};
	}
}

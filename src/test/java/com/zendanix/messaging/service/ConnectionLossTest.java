/*
 * Drives connection failures against a broker on a free local port and waits for the alerts and
 * status changes they cause. The start helper closes any earlier ServiceManager, builds a new one
 * from generated XML plus extra properties, and records every alert in a thread-safe list.
 * awaitAlert polls that list until a ten-second deadline. Deadlock detection is provoked by two
 * threads stuck on each other's monitors, plus a broker filter that holds back one producer
 * creation. releaseReply frees the held call, and tearDown counts it down before closing, so no
 * broker thread stays blocked.
 */
package com.zendanix.messaging.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zendanix.messaging.MomTestSupport;
import com.zendanix.messaging.service.alert.Alert;
import com.zendanix.messaging.service.alert.ConnectionAlert;
import com.zendanix.messaging.service.alert.ThreadPoolAlert;
import com.zendanix.messaging.service.status.ServiceStatus;
import com.zendanix.messaging.util.MessagingException;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.broker.MutableBrokerFilter;
import org.apache.activemq.command.ProducerInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Connection loss on a broker reached on tcp://localhost: alerts, reconnection, service status,
 * receive pool alert and deadlock detection by the connection pinger.
 */
public class ConnectionLossTest {
	/**
	 * The shared ten-second limit for every poll, latch wait and deadline in this class.
	 */
	private static final long WAIT = 10000;
	private static final String ECHO = "<serviceDefinition name=\"Echo\" infrastructure=\"AMQ\" recvTimeOut=\"5\" recvTimeOutTimeUnit=\"SECONDS\">"
			+ "<destination request=\"ECHO.REQ\" reply=\"ECHO.REP\"/></serviceDefinition>";
	/**
	 * Static because the two stuck daemon threads outlive the test instance that made them. It is
	 * read and set only under the class lock in deadlock().
	 */
	private static boolean deadlocked;

	/**
	 * Written by the alert listener on library threads while awaitAlert iterates it.
	 */
	private final List<Alert> alerts = new CopyOnWriteArrayList<Alert>();
	/**
	 * One latch per test instance, counted down after the awaited alert and again in tearDown. A
	 * second count-down has no effect.
	 */
	private final CountDownLatch releaseReply = new CountDownLatch(1);
	private BrokerService broker;
	private int port;

	@Before
	public void setUp() throws Exception {
		port = MomTestSupport.freePort();
		broker = MomTestSupport.startBroker(port);
	}

	@After
	public void tearDown() throws Exception {
		// Released first, so a broker thread still held in addProducer returns before the manager
		// closes and the broker stops.
		releaseReply.countDown();
		ServiceManager.close();
		broker.stop();
		broker.waitUntilStopped();
	}

	@Test
	public void brokerLossAlertsEveryServiceAndReconnects() throws Exception {
		// Echo is request/reply and Audit is one-way, so the loss must be reported to both kinds
		// of service.
		ServiceManager manager = start(ECHO + oneway("Audit", "AUDIT.Q", ""));
		Service echo = startEcho(manager);
		Service audit = manager.getSenderService("Audit");
		audit.start();

		// The broker stops under running services. Each service is then expected to get code 2025,
		// and code 2026 after the restart below.
		broker.stop();
		broker.waitUntilStopped();
		awaitAlert(2025, "Echo");
		awaitAlert(2025, "Audit");
		ServiceStatus status = echo.getServiceStatus();
		assertFalse(status.isAvailable());
		assertFalse(status.getConnectionStatus().get(0).isConnected());

		// Restarted on the same port, so the services' configured URL reaches the new broker
		// unchanged.
		broker = MomTestSupport.startBroker(port);
		awaitAlert(2026, "Echo");
		awaitAlert(2026, "Audit");
		assertTrue(echo.getServiceStatus().getConnectionStatus().get(0).isConnected());
		// A round trip and a one-way send both succeed, showing the services carry traffic again
		// and do not only report a connection.
		assertEquals("echo again", echo.sendAndReceive(MessageContextFactory.createMessageContext("again"), 5000).getText());
		audit.send(MessageContextFactory.createMessageContext("audit"));
	}

	@Test
	public void busyReceivePoolRaisesThreadPoolAlertOverThreshold() throws Exception {
		// A receive pool of one to four threads, with the threshold 0.7 and the interval 0 passed
		// as name/value pairs after the service XML.
		ServiceManager manager = start(oneway("Work", "WORK.Q", "<serviceOptions><send/><receive minThreads=\"1\" maxThreads=\"4\"/></serviceOptions>"),
				"mom.receive.poolAlertThreshold", "0.7", "mom.receive.poolAlertInterval", "0");
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		// Keeps each listener call busy until the finally block counts down, so the first
		// message's thread is still occupied when the second arrives.
		final CountDownLatch release = new CountDownLatch(1);
		Service receiver = manager.getReceiverService("Work");
		receiver.setListener(new OnewayMessageListener() {
			public void onMessage(MessageContext message) throws Exception {
				received.add(message.getText());
				// The wait is bounded by WAIT, so a listener cannot hang forever if the test fails
				// before releasing it.
				release.await(WAIT, TimeUnit.MILLISECONDS);
			}

			public void onError(MessageContext msgCtx, MessagingException e) {
			}
		});
		receiver.start();
		Service sender = manager.getSenderService("Work");
		sender.start();
		try {
			// one busy listener stays under the threshold, two cross it
			sender.send(MessageContextFactory.createMessageContext("first"));
			assertEquals("first", received.poll(WAIT, TimeUnit.MILLISECONDS));
			sender.send(MessageContextFactory.createMessageContext("second"));
			assertEquals("second", received.poll(WAIT, TimeUnit.MILLISECONDS));
			awaitAlert(1071, "Work");
			for (Alert alert : alerts) {
				if (alert instanceof ThreadPoolAlert) {
					ThreadPoolAlert poolAlert = (ThreadPoolAlert) alert;
					// Every pool alert recorded, not only the first, must report a current value
					// of at least 0.7 of its maximum.
					assertTrue(alert.toString(), poolAlert.getCurrentValue() >= 0.7 * poolAlert.getMaxValue());
				}
			}
		} finally {
			// In finally, so the parked listener threads end even when an assertion fails.
			release.countDown();
		}
	}

	@Test
	public void deadlockFoundByPingerAlertsAndRebuildsConsumerAndProducer() throws Exception {
		ServiceManager manager = start(ECHO);
		Service echo = startEcho(manager);

		// The alert for a found deadlock must be a connection alert. Afterwards both the provider
		// and the consumer must become available and answer again.
		assertTrue(detectDeadlock("Echo") instanceof ConnectionAlert);
		awaitAvailable(manager.getProviderService("Echo"));
		awaitAvailable(echo);
		assertEquals("echo after", echo.sendAndReceive(MessageContextFactory.createMessageContext("after"), 5000).getText());
	}

	@Test
	public void unregisteredServiceIsNotBroughtBackByDeadlockDetection() throws Exception {
		// Work and Feed share WORK.Q, so a message sent on Feed reaches whichever receiver listens
		// on Work.
		ServiceManager manager = start(oneway("Work", "WORK.Q", "") + oneway("Feed", "WORK.Q", ""));
		Service feed = manager.getSenderService("Feed");
		feed.start();
		Service receiver = MomTestSupport.receiver(manager, "Work", new LinkedBlockingQueue<String>());
		// Unregistered before detection. The rebuild after the deadlock must leave this receiver
		// down, so the receiver created below is the one that takes the message.
		manager.unregisterService(receiver);

		detectDeadlock("Feed");
		awaitAvailable(feed);
		feed.send(MessageContextFactory.createMessageContext("after"));
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		MomTestSupport.receiver(manager, "Work", received);
		assertEquals("after", received.poll(WAIT, TimeUnit.MILLISECONDS));
	}

	/**
	 * Builds a one-way service definition. options is inserted as is after the destination and may
	 * be empty.
	 */
	private static String oneway(String name, String queue, String options) {
		return "<serviceDefinition name=\"" + name + "\" infrastructure=\"AMQ\" oneway=\"true\">"
				+ "<destination request=\"" + queue + "\"/>" + options + "</serviceDefinition>";
	}

	/**
	 * extraProperties must come as name/value pairs. An odd count throws
	 * ArrayIndexOutOfBoundsException on the last name.
	 */
	private ServiceManager start(String services, String... extraProperties) throws Exception {
		Properties props = MomTestSupport.properties(MomTestSupport.config(MomTestSupport.infrastructure("AMQ", port, ""), services));
		for (int i = 0; i < extraProperties.length; i += 2) {
			props.setProperty(extraProperties[i], extraProperties[i + 1]);
		}
		// Closes any manager from earlier in the test, so getInstance builds one from these
		// properties.
		ServiceManager.close();
		ServiceManager manager = ServiceManager.getInstance(props);
		// Registered after getInstance, so alerts raised before this line are not recorded.
		manager.setAlertListener(alert -> alerts.add(alert));
		return manager;
	}

	private static Service startEcho(ServiceManager manager) throws Exception {
		MomTestSupport.echoProvider(manager, "Echo", 0);
		Service consumer = manager.getService("Echo", Service.Mode.SYNCHRONOUS);
		consumer.start();
		return consumer;
	}

	/**
	 * Leaves two daemon threads deadlocked on two monitors, then holds the broker's reply to the next
	 * producer creation (the pinger's) past the ping timeout, so that the pinger looks for a deadlock.
	 */
	private Alert detectDeadlock(String serviceName) throws Exception {
		deadlock();
		final AtomicBoolean held = new AtomicBoolean();
		// getBroker returns the top of ActiveMQ's filter chain. A filter inserted below it sees
		// producer creation on every connection; the cast assumes the top is mutable.
		final MutableBrokerFilter top = (MutableBrokerFilter) broker.getBroker();
		top.setNext(new BrokerFilter(top.getNext()) {
			@Override
			public void addProducer(ConnectionContext context, ProducerInfo info) throws Exception {
				// compareAndSet lets only the first producer creation after this point wait. Later
				// ones, including those of rebuilt services, pass straight through.
				if (held.compareAndSet(false, true)) {
					// Held for at most WAIT. releaseReply is counted down after the alert, or in
					// tearDown.
					releaseReply.await(WAIT, TimeUnit.MILLISECONDS);
				}
				// Passed on after the wait, so the held creation still completes on the broker.
				super.addProducer(context, info);
			}
		});
		Alert alert = awaitAlert(2031, serviceName);
		releaseReply.countDown();
		return alert;
	}

	/**
	 * DeadlockDetector takes any monitor deadlock of the JVM as its own (no thread names, no stack frames),
	 * so one deadlock, made once and left stuck, is found anew by each ServiceManager's detector.
	 */
	private static synchronized void deadlock() throws InterruptedException {
		if (deadlocked) {
			return;
		}
		// Two fresh monitors that no other code can reach, so nothing can take either lock and
		// break the deadlock.
		Object first = new Object(), second = new Object();
		// Each thread counts down after taking its first monitor and then waits for the other.
		// Both therefore hold one monitor before either reaches for its second.
		CountDownLatch bothHold = new CountDownLatch(2);
		Thread one = lockInOrder(first, second, bothHold), other = lockInOrder(second, first, bothHold);
		long deadline = System.currentTimeMillis() + WAIT;
		// BLOCKED on both threads shows that each waits for a monitor the other holds. The flag is
		// set only after that.
		while (one.getState() != Thread.State.BLOCKED || other.getState() != Thread.State.BLOCKED) {
			assertTrue("threads did not deadlock", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
		deadlocked = true;
	}

	private static Thread lockInOrder(final Object first, final Object second, final CountDownLatch bothHold) {
		Thread thread = new Thread("deadlocked") {
			@Override
			public void run() {
				synchronized (first) {
					bothHold.countDown();
					try {
						bothHold.await();
					} catch (InterruptedException e) {
						return;
					}
					synchronized (second) {
						// never entered: the other thread holds it and waits for this one's first monitor
					}
				}
			}
		};
		// Daemon threads, so the stuck pair never keeps the JVM from exiting.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/**
	 * Checks the recorded alerts every 20 ms for the first one matching both the reason code and
	 * the service name. Alerts from earlier in the test also match. On timeout, fail throws, so
	 * the null return is never reached.
	 */
	private Alert awaitAlert(int code, String serviceName) throws InterruptedException {
		long deadline = System.currentTimeMillis() + WAIT;
		while (System.currentTimeMillis() < deadline) {
			for (Alert alert : alerts) {
				if (alert.getMomReasonCode() == code && serviceName.equals(alert.getServiceName())) {
					return alert;
				}
			}
			Thread.sleep(20);
		}
		fail("No alert " + code + " for " + serviceName + " in " + alerts);
		return null;
	}

	/**
	 * Checks the status every 20 ms and fails once WAIT passes without the service becoming
	 * available.
	 */
	private static void awaitAvailable(Service service) throws Exception {
		long deadline = System.currentTimeMillis() + WAIT;
		while (!service.getServiceStatus().isAvailable()) {
			assertTrue(service.getServiceName() + " not available again", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}
}

/*
 * Checks how service definitions are read into schemas and bindings, and how ConfigurationManager
 * reports a changed definition. Some tests start the ServiceManager on a written momconfig.xml and
 * read schemas or failure codes from it. Others parse XML straight into ServiceBindings and hand
 * them to a ConfigurationManager through FixedConfigurator; a test then swaps its bindings field
 * and calls invoke() to act as an edited source. The echo.timeout property is set before each test
 * to fill the ${echo.timeout} placeholder. tearDown closes both the manager built here and the
 * ServiceManager, so no state carries into the next test.
 */
package com.zendanix.messaging.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zendanix.messaging.MomTestSupport;
import com.zendanix.messaging.service.Service;
import com.zendanix.messaging.service.ServiceManager;
import com.zendanix.messaging.util.MessagingException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConfigurationTest {
	/**
	 * Port 61999 is only written into the provider URL; this class starts no broker, and its tests
	 * only read configuration.
	 */
	private static final String INFRA = MomTestSupport.infrastructure("AMQ", 61999, "");
	/**
	 * recvTimeOut is filled from the echo.timeout system property, so the same definition gives
	 * 1500 in one test and a failure once the property is cleared.
	 */
	private static final String ECHO = "<serviceDefinition name=\"Echo\" infrastructure=\"AMQ\" recvTimeOut=\"${echo.timeout}\">"
			+ "<destination request=\"ECHO.REQ\" reply=\"ECHO.REP\"/></serviceDefinition>";

	@Before
	public void setUp() {
		// Set again before every test because configurationErrorsComeBackWithTheirCodes clears it
		// partway through.
		System.setProperty("echo.timeout", "1500");
	}

	/**
	 * Kept so tearDown can close a manager built by manager(); it stays null in tests that go
	 * through the ServiceManager only.
	 */
	private ConfigurationManager configManager;

	@After
	public void tearDown() throws Exception {
		if (configManager != null) {
			configManager.closeManager();
		}
		ServiceManager.close();
		System.clearProperty("echo.timeout");
	}

	@Test
	public void configuredServicesAreGivenWithTheirValues() throws Exception {
		ServiceManager manager = MomTestSupport.start(MomTestSupport.config(INFRA,
				ECHO + "<serviceDefinition name=\"Notify\" infrastructure=\"AMQ\" oneway=\"true\"><destination request=\"NOTIFY\"/></serviceDefinition>"));
		ConfigurationManager config = manager.getConfigurationManager();
		ServiceSchema consumer = config.getServiceSchema("Echo", MOMConstants.Role.CONSUMER);
		assertEquals(1500, consumer.getServiceAttributes().getRecvTimeOut());
		assertEquals("tcp://localhost:61999", consumer.getBindingAttributes().get(0).getProviderURL());
		// A consumer's send attributes name the request queue ECHO.REQ.
		assertArrayEquals(new String[] { "ECHO.REQ" }, consumer.getServiceAttributes().getServiceOptions().getDestSendAttrs().getDestination());
		// a provider receives on the request queue
		ServiceSchema provider = config.getServiceSchema("Echo", MOMConstants.Role.PROVIDER);
		assertArrayEquals(new String[] { "ECHO.REQ" }, provider.getServiceAttributes().getServiceOptions().getDestReceiveAttrs().getDestination());
		assertTrue(config.getServiceSchema("Notify", MOMConstants.Role.CONSUMER).getServiceAttributes().isOneway());
		// A name with no definition fails with code 4500.
		assertFails(4500, manager, "Missing");
	}

	@Test
	public void configurationErrorsComeBackWithTheirCodes() throws Exception {
		// Each call starts a new ServiceManager on its own file; here Echo points at
		// infrastructure NONE, which is not defined, and 4515 is expected.
		assertFails(4515, MomTestSupport.start(MomTestSupport.config(INFRA, ECHO.replace("\"AMQ\"", "\"NONE\""))), "Echo");
		// The same definition given twice is expected to give 4540.
		assertFails(4540, MomTestSupport.start(MomTestSupport.config(INFRA, ECHO + ECHO)), "Echo");
		// An unknown element placed before destination is expected to give 4525.
		assertFails(4525, MomTestSupport.start(MomTestSupport.config(INFRA, ECHO.replace("<destination", "<unknown/><destination"))), "Echo");
		System.clearProperty("echo.timeout");
		// With echo.timeout cleared, the placeholder cannot be filled, and this also gives 4515.
		assertFails(4515, MomTestSupport.start(MomTestSupport.config(INFRA, ECHO)), "Echo");
	}

	@Test
	public void bindingShowsItsUserButNotItsPassword() throws Exception {
		ServiceBindings bindings = parse(MomTestSupport.config(
				MomTestSupport.infrastructure("AMQ", 61999, "connUser=\"app\" connPassword=\"s3cret\""), ECHO));
		String shown = bindings.getBindingAttributes().get("AMQ").toString();
		// The user shows up between slashes in the text, while the password value must not appear
		// anywhere in it.
		assertTrue(shown, shown.contains("/app/"));
		assertFalse(shown, shown.contains("s3cret"));
	}

	@Test
	public void eachDestinationKeepsItsOwnVendorSpecificAckMode() throws Exception {
		// Two definitions with custom values 4 and 5 on both send and receive; the loop catches a
		// value carried from one definition into the other, such as Second reading 4.
		ServiceBindings bindings = parse(MomTestSupport.config(INFRA, vendorAck("First", 4) + vendorAck("Second", 5)));
		for (String name : new String[] { "First", "Second" }) {
			ServiceOptions options = bindings.getServiceAttributes().get(name).getServiceOptions();
			int expected = "First".equals(name) ? 4 : 5;
			assertEquals(name, expected, options.getDestSendAttrs().getAckModeValue());
			assertEquals(name, expected, options.getDestReceiveAttrs().getAckModeValue());
		}
	}

	private static String vendorAck(String name, int value) {
		// The string ends in "/>" so it closes both the send and the receive element;
		// vendorAck("First", 4) gives send ackMode="VENDOR_SPECIFIC" customAckModeValue="4".
		String ack = " ackMode=\"VENDOR_SPECIFIC\" customAckModeValue=\"" + value + "\"/>";
		return "<serviceDefinition name=\"" + name + "\" infrastructure=\"AMQ\"><destination request=\"" + name + "\"/>"
				+ "<serviceOptions><send" + ack + "<receive" + ack + "</serviceOptions></serviceDefinition>";
	}

	@Test
	public void selectorAddedToAServiceIsAChange() throws Exception {
		FixedConfigurator fixed = new FixedConfigurator("fixed", parse(MomTestSupport.config(INFRA, ECHO)));
		ConfigurationManager config = manager(fixed);
		// Echo is looked up once before the edit so it is among the services the manager already
		// holds when invoke() runs.
		config.getServiceSchema("Echo", MOMConstants.Role.CONSUMER);
		final List<String> changed = new ArrayList<String>();
		config.addListener(new ConfigObserver() {
			public void onChange(List<String> changedKeys) {
				changed.addAll(changedKeys);
			}
		});
		// The replacement inserts serviceOptions after the destination element, so the only
		// difference from the first bindings is the receive selector, and the listener must get
		// exactly ["Echo"].
		fixed.bindings = parse(MomTestSupport.config(INFRA, ECHO.replace("/></serviceDefinition>",
				"/><serviceOptions><send/><receive selector=\"kind = 'a'\"/></serviceOptions></serviceDefinition>")));
		// invoke() starts the check now; FixedConfigurator's checkForUpdates then returns the
		// swapped bindings.
		config.invoke();
		assertEquals(Arrays.asList("Echo"), changed);
	}

	@Test
	public void bindingWithoutUserAndPasswordIsReadAgain() throws Exception {
		FixedConfigurator fixed = new FixedConfigurator("fixed", withoutUserAndPassword());
		ConfigurationManager config = manager(fixed);
		config.getServiceSchema("Echo", MOMConstants.Role.CONSUMER);
		// New bindings with the same empty fields are handed over, so the check compares two
		// bindings that both lack user and password.
		fixed.bindings = withoutUserAndPassword();
		config.invoke();
		assertEquals("tcp://localhost:61999",
				config.getServiceSchema("Echo", MOMConstants.Role.CONSUMER).getBindingAttributes().get(0).getProviderURL());
	}

	private static ServiceBindings withoutUserAndPassword() throws MessagingException {
		ServiceBindings bindings = parse(MomTestSupport.config(INFRA, ECHO));
		bindings.getBindingAttributes().put("AMQ", new BindingAttributes("AMQ", "localhost", 61999, "", "", "", "", "ACTMQ_QUEUE",
				"", 100, 200, TimeUnit.MILLISECONDS, null, null, "", "", 10000));
		return bindings;
	}

	@Test
	public void servicesOnAnInfrastructureOfAnotherConfiguratorAreReadAgain() throws Exception {
		ServiceBindings servicesOnly = parse(MomTestSupport.config(INFRA, ECHO.replace("\"Echo\"", "\"Extra\"")));
		// With its binding map cleared, this configurator defines Extra but not the AMQ
		// infrastructure, which must come from the "own" configurator.
		servicesOnly.getBindingAttributes().clear();
		ConfigurationManager config = manager(new FixedConfigurator("servicesOnly", servicesOnly),
				new FixedConfigurator("own", parse(MomTestSupport.config(INFRA, ECHO))));
		// Extra can resolve a provider URL only by taking AMQ from the other configurator.
		assertEquals("tcp://localhost:61999",
				config.getServiceSchema("Extra", MOMConstants.Role.CONSUMER).getBindingAttributes().get(0).getProviderURL());
		config.invoke();
		// After the check, Echo from the second configurator must still resolve to the same URL.
		assertEquals("tcp://localhost:61999",
				config.getServiceSchema("Echo", MOMConstants.Role.CONSUMER).getBindingAttributes().get(0).getProviderURL());
	}

	/** The service bindings of the XML, as a configurator hands them over. */
	private static ServiceBindings parse(String xml) throws MessagingException {
		InputStream in = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
		// The stream is given both to the constructor and to parseXml.
		return new StreamConfigurator(in).parseXml(in);
	}

	private ConfigurationManager manager(IConfigurator... configurators) throws MessagingException {
		configManager = new ConfigurationManager(Arrays.asList(configurators), new Properties());
		return configManager;
	}

	/** Hands over the same bindings at each check, as if its source were read again. */
	private static class FixedConfigurator implements IConfigurator {
		private final String name;
		/**
		 * Not final and visible within the class, so a test can swap the bindings before calling
		 * invoke().
		 */
		ServiceBindings bindings;

		FixedConfigurator(String name, ServiceBindings bindings) {
			this.name = name;
			this.bindings = bindings;
		}

		/**
		 * Gives the same object whatever service name or role is asked for.
		 */
		public ServiceBindings getServiceBindings(String serviceName, MOMConstants.Role role) {
			return bindings;
		}

		public ServiceBindings checkForUpdates(Collection<String> serviceNames) {
			return bindings;
		}

		public boolean isAvailable() {
			return true;
		}

		public boolean isReadOnly() {
			return true;
		}

		public String getName() {
			return name;
		}
	}

	private static void assertFails(int code, ServiceManager manager, String service) {
		try {
			// An AssertionError from fail() is not a MessagingException, so it passes through the
			// catch and fails the test.
			manager.getService(service, Service.Mode.SYNCHRONOUS);
			fail("expected MessagingException " + code);
		} catch (MessagingException e) {
			assertEquals(code, e.getErrorCode());
		}
	}
}

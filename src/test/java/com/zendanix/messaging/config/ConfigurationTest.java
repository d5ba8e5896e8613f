package com.zendanix.messaging.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zendanix.messaging.MomTestSupport;
import com.zendanix.messaging.service.Service;
import com.zendanix.messaging.service.ServiceManager;
import com.zendanix.messaging.util.MessagingException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConfigurationTest {
	private static final String INFRA = MomTestSupport.infrastructure("AMQ", 61999, "");
	private static final String ECHO = "<serviceDefinition name=\"Echo\" infrastructure=\"AMQ\" recvTimeOut=\"${echo.timeout}\">"
			+ "<destination request=\"ECHO.REQ\" reply=\"ECHO.REP\"/></serviceDefinition>";

	@Before
	public void setUp() {
		System.setProperty("echo.timeout", "1500");
	}

	@After
	public void tearDown() throws Exception {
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
		assertArrayEquals(new String[] { "ECHO.REQ" }, consumer.getServiceAttributes().getServiceOptions().getDestSendAttrs().getDestination());
		// a provider receives on the request queue
		ServiceSchema provider = config.getServiceSchema("Echo", MOMConstants.Role.PROVIDER);
		assertArrayEquals(new String[] { "ECHO.REQ" }, provider.getServiceAttributes().getServiceOptions().getDestReceiveAttrs().getDestination());
		assertTrue(config.getServiceSchema("Notify", MOMConstants.Role.CONSUMER).getServiceAttributes().isOneway());
		assertFails(4500, manager, "Missing");
	}

	@Test
	public void configurationErrorsComeBackWithTheirCodes() throws Exception {
		assertFails(4515, MomTestSupport.start(MomTestSupport.config(INFRA, ECHO.replace("\"AMQ\"", "\"NONE\""))), "Echo");
		assertFails(4540, MomTestSupport.start(MomTestSupport.config(INFRA, ECHO + ECHO)), "Echo");
		assertFails(4525, MomTestSupport.start(MomTestSupport.config(INFRA, ECHO.replace("<destination", "<unknown/><destination"))), "Echo");
		System.clearProperty("echo.timeout");
		assertFails(4515, MomTestSupport.start(MomTestSupport.config(INFRA, ECHO)), "Echo");
	}

	private static void assertFails(int code, ServiceManager manager, String service) {
		try {
			manager.getService(service, Service.Mode.SYNCHRONOUS);
			fail("expected MessagingException " + code);
		} catch (MessagingException e) {
			assertEquals(code, e.getErrorCode());
		}
	}
}

package com.zendanix.messaging.service;

import static org.junit.Assert.assertEquals;

import com.zendanix.messaging.MomTestSupport;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RequestReplyTest {
	private BrokerService broker;
	private ServiceManager manager;

	@Before
	public void setUp() throws Exception {
		int port = MomTestSupport.freePort();
		broker = MomTestSupport.startBroker(port);
		manager = MomTestSupport.start(MomTestSupport.config(MomTestSupport.infrastructure("AMQ", port, ""),
				"<serviceDefinition name=\"Echo\" infrastructure=\"AMQ\" recvTimeOut=\"5\" recvTimeOutTimeUnit=\"SECONDS\">"
				+ "<destination request=\"ECHO.REQ\" reply=\"ECHO.REP\"/></serviceDefinition>"));
	}

	@After
	public void tearDown() throws Exception {
		ServiceManager.close();
		broker.stop();
	}

	@Test
	public void synchronousRequestGetsItsReply() throws Exception {
		Service provider = manager.getProviderService("Echo");
		provider.setListener(new IMessageListener() {
			public void handle(MessageContext request, MessageContext response) throws Exception {
				response.setText("echo " + request.getText());
			}

			public void onError(MessageContext msgCtx, com.zendanix.messaging.util.MessagingException e) {
			}
		});
		provider.start();
		Service consumer = manager.getService("Echo", Service.Mode.SYNCHRONOUS);
		consumer.start();
		MessageContext reply = consumer.sendAndReceive(MessageContextFactory.createMessageContext("hello"), 5000);
		assertEquals("echo hello", reply.getText());
	}
}

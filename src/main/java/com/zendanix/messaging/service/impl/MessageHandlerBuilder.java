/*
 * Builds message handlers for one service, picking the consumer or provider variant from the
 * service role. The facades and statistics flag given at construction are shared by every handler
 * it creates.
 */
package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.config.MOMConstants;
import com.zendanix.messaging.service.IMessageListener;
import com.zendanix.messaging.service.Service;

/**
 * This is a Factory class to construct instances of {@link MessageHandler} for 
 * specific scenarios (Consumer/Provider). 
 * 
 */
public class MessageHandlerBuilder {
	private Service service;
	private ProducerFacade producerFacade;
	private ConsumerFacade consumerFacade;
	private boolean statisticsEnabled;

	public MessageHandlerBuilder(Service service, ProducerFacade producerFacade,
			ConsumerFacade consumerFacade, boolean statisticsEnabled) {
		this.service = service;
		this.producerFacade = producerFacade;
		this.consumerFacade = consumerFacade;
		this.statisticsEnabled = statisticsEnabled;
	}

	/**
	 * Each call returns a new handler; only the transport id, listener and counter differ between
	 * calls.
	 */
	MessageHandler createMessageHandler(String transportId,
			IMessageListener listener, SendReceiveCounter sendReceiveCounter) {
		// Only the CONSUMER role gets a ConsumerMessageHandler; any other role value falls through
		// to ProviderMessageHandler.
		if (service.getRole() == MOMConstants.Role.CONSUMER) {
			return new ConsumerMessageHandler(service, consumerFacade,
					producerFacade, listener, transportId, sendReceiveCounter,
					statisticsEnabled);
		}
		return new ProviderMessageHandler(service, consumerFacade, producerFacade, listener,
				transportId, sendReceiveCounter, statisticsEnabled);
	}

}

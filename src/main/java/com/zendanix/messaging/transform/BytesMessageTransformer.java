/*
 * Pass-through transformer: both methods are empty. In a chain it leaves the payload unchanged;
 * used alone, it skips the base class's body and header handling.
 */
package com.zendanix.messaging.transform;

import com.zendanix.messaging.service.impl.MessageEnvelope;
import com.zendanix.messaging.service.impl.ServiceContext;

import javax.jms.Message;

public class BytesMessageTransformer extends DefaultMessageTransformer {
	@Override
	public void onMessageIn(Message message, MessageEnvelope msgEnv, ServiceContext ctx){}
	@Override
	public void onMessageOut(MessageEnvelope msgEnv, Message message, ServiceContext ctx){}
}

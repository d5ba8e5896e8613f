package com.zendanix.messaging.transform;

import com.zendanix.messaging.service.impl.MessageEnvelope;
import com.zendanix.messaging.service.impl.ServiceContext;

import javax.jms.BytesMessage;

public class BytesMessageTransformer extends DefaultMessageTransformer {
	public void onMessageIn(BytesMessage message, MessageEnvelope msgEnv, ServiceContext ctx){}
	public void onMessageOut(MessageEnvelope msgEnv, BytesMessage message, ServiceContext ctx){}
}

/*
 * Chain transformer that compresses outgoing byte payloads above a size threshold and decompresses
 * incoming ones marked by a property. The threshold is read once, at construction, from the shared
 * transformer properties. onMessageOut works only on the envelope's context, and onMessageIn needs
 * the payload already in the context.
 */
package com.zendanix.messaging.transform;

import com.zendanix.messaging.config.Transformation;
import com.zendanix.messaging.service.impl.MessageContextImpl;
import com.zendanix.messaging.service.impl.MessageEnvelope;
import com.zendanix.messaging.service.impl.ServiceContext;
import com.zendanix.messaging.util.Compression;
import com.zendanix.messaging.util.MessagingException;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.log4j.Logger;

public class CompressBytesMessageTransformer extends DefaultMessageTransformer{

	private static final Logger logger = Logger.getLogger(CompressBytesMessageTransformer.class.getName());

	// threshold for compression
	private long compressionThreshold;

	public CompressBytesMessageTransformer(){
		// A missing or empty value leaves the threshold at 0, which turns compression off. A
		// non-numeric value makes Long.valueOf throw NumberFormatException from the constructor.
		String threshold = Transformation.transformerProperties.get("compressionThreshold");
		if (threshold != null && threshold.length() > 0)
			compressionThreshold = Long.valueOf(threshold);
	}

	@Override
	public void onMessageIn(Message message, MessageEnvelope msgEnv, ServiceContext ctx) throws JMSException, MessagingException{

		MessageContextImpl msgCtx = msgEnv.getMessageContext();
		byte[] response = msgCtx.getBytes();

		//Decompress if compression header exists
		if(message.propertyExists("MOM_COMPRESSED_PAYLOAD")){
			try{
				// The bytes are replaced in the context; an IOException becomes a CRITICAL
				// MessagingException.
				msgCtx.setBytes(Compression.decompressBytes(response));
			}
			catch(IOException ioe){
				throw new MessagingException(MessagingException.S_TRANSFORMATION_FAILED, MessagingException.Severity.CRITICAL, "Error while decompressing message", ioe);
			}
		}
	}

	@Override
	public void onMessageOut(MessageEnvelope msgEnv, Message message, ServiceContext ctx) throws MessagingException, TransformerException{
		MessageContextImpl msgCtx = msgEnv.getMessageContext();

		//Compress message if required
		if(msgCtx.getBytes() != null && compressionThreshold != 0 && msgCtx.getBytes().length > compressionThreshold){
			try{
				msgCtx.setBytes(Compression.compressBytes(msgCtx.getBytes()));
				msgCtx.setCompressedPayload();
			}
			catch (IOException ioe){
				throw new TransformerException("Compression transformation failed ", ioe);
			}

		}
	}

}

package com.zendanix.messaging.transform;

import com.zendanix.messaging.protocol.rppc.CTOHeader;
import com.zendanix.messaging.protocol.rppc.MQHHeader;
import com.zendanix.messaging.protocol.rppc.RPOHeader;
import com.zendanix.messaging.protocol.rppc.RPPCConstants;
import com.zendanix.messaging.protocol.rppc.RPPCException;
import com.zendanix.messaging.protocol.rppc.RPPCMessage;
import com.zendanix.messaging.service.RPPCHeader;
import com.zendanix.messaging.service.impl.MessageContextImpl;
import com.zendanix.messaging.service.impl.MessageEnvelope;
import com.zendanix.messaging.service.impl.ServiceContext;
import com.zendanix.messaging.util.MOMUtils;
import com.zendanix.messaging.util.MessagingException;
import com.zendanix.messaging.util.SabreUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.Message;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class implements a message transformer for RPPC Transactions.
 */
public class RPPCMessageTransformer extends DefaultMessageTransformer {
	
    private static final Logger logger = Logger.getLogger(RPPCMessageTransformer.class.getName());
    
	/**
	 * This method builds the MessageEnvelope by transforming the Payload onto
	 * its own object form.
	 * 
	 * @param message
	 *            MQ message as received from provider
	 * @param msgEnv
	 *            MessageEvelope instance
	 * @param ctx 
	 *            ServiceContext instance
	 * @throws MessagingException
	 */
	@Override
	public void onMessageIn(Message message, MessageEnvelope msgEnv, ServiceContext ctx)
			throws MessagingException {

		boolean trace = logger.isDebugEnabled();

		// Need to parse the incoming raw message into constituent fragments
		MessageContextImpl msgCtx = msgEnv.getMessageContext();
		byte[] bytes = msgCtx.getBytes();
		// The raw bytes are cleared first, so the payload stays null unless fragment 0 is read
		// below. This also holds when parsing fails.
		msgCtx.setBytes(null);
		if (bytes == null) {
			logger.log(Level.INFO, "Invalid message received. Empty bytes");
			return;
		}
		
		if (trace) {
			// At most the first 144 bytes are dumped. For example, a 500-byte message dumps 144
			// bytes and a 100-byte message dumps all 100.
			SabreUtils.dumpBytes("onMessageIn - (Headers)", bytes, 
					(bytes.length > 144) ? 144 : bytes.length);
		}
		
		// Parse failures are logged and swallowed, not rethrown. The context is then left with
		// null bytes and no RPPC header.
		try {
		    // Parse the incoming byte array into a RPPCMessage object
		    RPPCMessage rppcMsg = RPPCMessage.parse(bytes);
		    
		    // Retrieve reference message id from incoming CTO header
		    CTOHeader ctoHdr = rppcMsg.getCTOHeader();
		    if (ctoHdr != null) {
	            byte[] msgIdBytes = ctoHdr.getData();
	            if (msgIdBytes != null) {
	                String refToMsgId = SabreUtils.convertSabre2Ascii(msgIdBytes, 0);
	                msgCtx.setRefToMessageID(refToMsgId);
	            } 
	            else {
	                logger.log(Level.DEBUG, "RefToMsgId is null");
	            }
		    }
		    
		    // Retrieve payload fragments
		    // First determine the fragment count from RPO header
		    RPOHeader rpoHdr = rppcMsg.getRPOHeader();
		    
			short fragCount = rpoHdr.getFragCount();
			
			if (trace) 
				logger.debug("Fragment count - " + fragCount);

			// Retrieve each payload fragment
			List<byte[]> rppcFragments = new ArrayList<byte[]>();
			// The list is attached before it is filled, so a failure part-way leaves the fragments
			// read so far in the context.
			msgCtx.setRppcFragments(rppcFragments);
			// A fragment count of zero or less reads no fragments, and the payload bytes stay
			// null.
			for (int i = 0; fragCount > 0 && i < fragCount; i++) {
				byte[] fragment = rppcMsg.getFragmentPayload(i);
				// Conversion happens before storing, so the fragment list and the payload hold the
				// same converted array.
				if (ctx.isRppcEbcdicConversion())
					fragment = SabreUtils.convertEbcdic2AsciiBytes(fragment);
				rppcFragments.add(fragment);

				// Payload is set to the first fragment
				if (i == 0) msgCtx.setBytes(fragment);
			}
			
			// Copy RPPC headers into message envelope
			msgEnv.setRppcHeaders(rppcMsg.getHeaders());
			
			// Copy headers from rppcmsg into msg context
			RPPCHeader rppcHeader = new RPPCHeader();
			copyHeaderOnMessageIn(rppcMsg, rppcHeader);
			msgCtx.setRppcHeader(rppcHeader);
		} 
		catch (RPPCException e) {

			logger.log(Level.WARN, "Invalid RPPC message ", e);
		}

	}

	/**
	 * This method builds the jms Message to be sent out by transforming the
	 * Payload from its own object representation into its byte form.
	 * 
	 * @param msgEnv
	 *            MessageEnvelope instance
	 * @param message
	 *            JMS message to be sent
	 * @param ctx 
	 *            ServiceContext instance
	 * @throws MessagingException
	 * @throws TransformerException
	 */
	@Override
	public void onMessageOut(MessageEnvelope msgEnv, Message message, ServiceContext ctx)
			throws MessagingException, TransformerException {

		boolean trace = logger.isDebugEnabled();

		try {
			MessageContextImpl msgCtx = msgEnv.getMessageContext();
            // Defaults are filled into the context's own header object when one exists. They apply
            // to both the reply and request paths.
            RPPCHeader header = setIfNotSet(msgCtx.getRppcHeader(), ctx);
            
            RPPCMessage rppcMsg = null;
			// If valid RPPC headers exist in message envelope, then create
			// an RPPC reply message using those headers. Else, its
			// probably a new message, so create an RPPC request message
			if (msgEnv.getRppcHeaders() != null) {
				// Reply message. Use headers received from server
				rppcMsg = new RPPCMessage(RPPCConstants.RPPCMessageType.REPLY);
				// Reply path: the received headers are reused. The type is forced to REPLY in both
				// MQH and RPO, and the fragment field is cleared before the payload fragments are
				// added below.
				rppcMsg.setHeaders(msgEnv.getRppcHeaders());
				MQHHeader mqhHeader = rppcMsg.getMQHHeader();
				mqhHeader.setMqrType(RPPCConstants.RPPCMessageType.REPLY);
				RPOHeader rpoHeader = rppcMsg.getRPOHeader();
				rpoHeader.setMsgType(RPPCConstants.RPPCMessageType.REPLY);
				rpoHeader.clearFragmentField();
			}
			else {
				// New request message. Create new headers
				rppcMsg = new RPPCMessage(RPPCConstants.RPPCMessageType.REQUEST);
				
				// Populate application id and billing token from the header
				RPOHeader rpoHeader = rppcMsg.getRPOHeader();
				if (header != null) {
					if (header.getApplicationId() != null)
						rpoHeader.setApplicationId(header.getApplicationId());
	
					if (header.getUniqueBillingToken() != null)
						rpoHeader.setBillingScanToken(header.getUniqueBillingToken());
				}

				CTOHeader ctoHdr = rppcMsg.getCTOHeader();
				// The reference message id is written to the CTO header only for new requests. The
				// string is encoded as ISO-8859-1 before EBCDIC conversion.
				if (msgCtx.getRefToMessageID() != null) 
					ctoHdr.setData(SabreUtils.convertStringToEbcdicBytes(msgCtx.getRefToMessageID(), "ISO-8859-1"));
			}

			// Copy headers from msg context into rppcmsg
			copyHeaderOnMessageOut(rppcMsg, header);
			
			// For each fragment, add payload data, converted to EBCDIC if configured
			List<byte[]> rppcFragments = msgCtx.getRppcFragments();
			// A fragment list takes precedence over the single payload, and null entries are
			// skipped. If both the list and the bytes are null, no payload fragment is added.
			if (rppcFragments != null) {
				for (Iterator<byte[]> it = rppcFragments.iterator(); it.hasNext();) {
					byte[] bytesArray = it.next();
					if (bytesArray != null) {
						if (ctx.isRppcEbcdicConversion()){
							bytesArray = SabreUtils.convertAsciiBytes2Ebcdic(bytesArray);
							rppcMsg.addFragmentPayload(bytesArray);
						} else {
							rppcMsg.addFragmentPayload(bytesArray);
						}
					}
				}
			} else if (msgCtx.getBytes() != null) {
					if (ctx.isRppcEbcdicConversion()){
						byte[] bytesArray = SabreUtils.convertAsciiBytes2Ebcdic(msgCtx.getBytes());
						rppcMsg.addFragmentPayload(bytesArray);
					} else {
						rppcMsg.addFragmentPayload(msgCtx.getBytes());
					}
			}

			// The serialized message replaces the payload bytes in the context.
			byte[] bytes = rppcMsg.toBinary();			
			msgCtx.setBytes(bytes);
			
			if (trace) {
				SabreUtils.dumpBytes("onMessageOut - (Headers)" , bytes, 
						(bytes.length > 144) ? 144 : bytes.length);
			}
		} catch (RPPCException e) {
			// Unlike the inbound path, build failures here are rethrown to the caller.
			throw new TransformerException("Unable to create RPPC message", e);
		}

	}

	/*
	 * Check if any of the RPPC Header attributes is null, and if yes, set it to
	 * the default value.
	 */
	private RPPCHeader setIfNotSet(RPPCHeader rppcHeader, ServiceContext ctx) {

		// Never returns null. Only null fields take the service defaults, so values already set
		// are kept.
		if (rppcHeader == null) 
			rppcHeader = new RPPCHeader(); 
		
		if (rppcHeader.getApplicationId() == null)
			rppcHeader.setApplicationId(ctx.getDefaultRppcApplId());

		if (rppcHeader.getSubSystemUser() == null)
			rppcHeader.setSubSystemUser(ctx.getDefaultRppcSubSystemUser());

		if (rppcHeader.getSubSystemDestination() == null) 
			rppcHeader.setSubSystemDestination(ctx.getDefaultRppcSubSystemDest());

		if (rppcHeader.getClientHostName() == null) 
			rppcHeader.setClientHostName(ctx.getDefaultRppcClientHostname());

		if (rppcHeader.getCarrierCode() == null) 
			rppcHeader.setCarrierCode(ctx.getDefaultRppcCarrierCode());

		if (rppcHeader.getCityCode() == null)
			rppcHeader.setCityCode(ctx.getDefaultRppcCityCode());

		return rppcHeader;
	}

	/**
	 * Station code, branch code, timeout and billing token are copied as-is. Text fields are
	 * converted from offset 0, and LNIATA becomes a hex string that copyHeaderOnMessageOut parses
	 * back.
	 */
	private void copyHeaderOnMessageIn(RPPCMessage rppcMsg, RPPCHeader header) 
			throws RPPCException {

		RPOHeader rpoHeader = rppcMsg.getRPOHeader();
		MQHHeader mqhHeader = rppcMsg.getMQHHeader();

		// RPPC Headers
		header.setStationCode(rpoHeader.getStationCode());
		header.setBranchCode(rpoHeader.getBranchCode());
		header.setTimeout(rpoHeader.getTimeout());
		header.setCityCode(SabreUtils.convertSabre2Ascii(rpoHeader.getCityCode(), 0));
		header.setCarrierCode(SabreUtils.convertSabre2Ascii(rpoHeader.getCarrierCode(), 0));
		header.setClientHostName(SabreUtils.convertSabre2Ascii(rpoHeader.getClientHostName(), 0));
		header.setServerHostName(SabreUtils.convertSabre2Ascii(rpoHeader.getServerHostName(),0));
		header.setExtendedRegistrationId(SabreUtils.convertSabre2Ascii(rpoHeader.getExtendedRegistrationId(),
				0));
		header.setTaxiRoute(SabreUtils.convertSabre2Ascii(rpoHeader.getTaxiRoute(), 0));
		header.setSubSystemUser(SabreUtils.convertSabre2Ascii(rpoHeader.getSubSystemUser(), 0));
		header.setSubSystemDestination(SabreUtils.convertSabre2Ascii(rpoHeader.getSubSystemDestination(), 0));
		header.setApplicationId(SabreUtils.convertSabre2Ascii(rpoHeader.getApplicationId(),0));
		header.setUniqueBillingToken(rpoHeader.getBillingScanToken());

		// Convert byte[] to String
		header.setLniata(MOMUtils.toHexString(rpoHeader.getLniata()));

		// MOM Headers
		header.setOpenPlatform(SabreUtils.convertSabre2Ascii(mqhHeader.getOpenPlatform(), 0));
		header.setTpfPlatform(SabreUtils.convertSabre2Ascii(mqhHeader.getTpfPlatform(), 0));
	}

	/**
	 * Does nothing if the header, RPO or MQH is null.
	 */
	private void copyHeaderOnMessageOut(RPPCMessage rppcMsg, RPPCHeader header) 
			throws RPPCException {

		RPOHeader rpoHeader = rppcMsg.getRPOHeader();
		MQHHeader mqhHeader = rppcMsg.getMQHHeader();
		
		if (header != null && rpoHeader != null && mqhHeader != null){
			// RPPC Headers
			rpoHeader.setStationCode(header.getStationCode());
			// Station code, branch code and timeout are overwritten unconditionally. The other
			// fields are overwritten only when non-null, so reply headers keep their received
			// values.
			rpoHeader.setBranchCode(header.getBranchCode());
			rpoHeader.setTimeout(header.getTimeout());
			
			if (header.getCityCode() != null)
				rpoHeader.setCityCode(header.getCityCode());
			// This runs after the city code, so the ordinal city code wins when both are set.
			if (header.getOrdinalCityCode() != null)
				rpoHeader.setCityCode(header.getOrdinalCityCode());
			
			if (header.getCarrierCode() != null)
				rpoHeader.setCarrierCode(header.getCarrierCode());
			
			if (header.getClientHostName() != null) {
				rpoHeader.setClientHostName(header.getClientHostName());
				// The client host name is also written as the MQH application.
				mqhHeader.setApplication(header.getClientHostName());
			}
			
			if (header.getLniata() != null) {
				// The hex string is parsed once, and the same array is set on both the RPO and MQH
				// headers.
				byte[] lniata = MOMUtils.fromHexString(header.getLniata());
				rpoHeader.setLniata(lniata);
				mqhHeader.setLniata(lniata);
			}
			
			if (header.getServerHostName() != null)
				rpoHeader.setServerHostName(header.getServerHostName());
			
			if (header.getExtendedRegistrationId() != null)
				rpoHeader.setExtendedRegistrationId(header.getExtendedRegistrationId());
			
			if (header.getTaxiRoute() != null)
				rpoHeader.setTaxiRoute(header.getTaxiRoute());
			
			if (header.getSubSystemUser() != null)
				rpoHeader.setSubSystemUser(header.getSubSystemUser());
			
			if (header.getSubSystemDestination() != null)
				rpoHeader.setSubSystemDestination(header.getSubSystemDestination());
			
			if (header.getOpenPlatform() != null) 
				mqhHeader.setOpenPlatform(header.getOpenPlatform());
			
			if (header.getTpfPlatform() != null)
				mqhHeader.setTPFPlatform(header.getTpfPlatform());
		}
	}
	
}

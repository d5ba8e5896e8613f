package com.zendanix.messaging.service.impl;

import com.zendanix.messaging.service.MessageContext;
import com.zendanix.messaging.service.RPPCHeader;
import com.zendanix.messaging.service.ServiceException;
import com.zendanix.messaging.util.MessagingException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This is a MOM specific implementation of the com.zendanix.messaging.service.MessageContext
 */
public class MessageContextImpl implements MessageContext {
	private static final Logger logger = Logger.getLogger(MessageContextImpl.class.getName());
	
	private String messageID;
	private String refToMessageID;
	private String clientID;
	private String contextID;
	private Destination replyTo;
	/**
	 * Holds the caller's properties together with the MOM_ENCODING_TYPE, MOM_VERSION_ID and
	 * MOM_COMPRESSED_PAYLOAD entries. As a result, the encoding, version and compression flag are
	 * merged, printed and overwritten along with the user properties.
	 */
	private HashMap<String, String> userProperties = new HashMap<String, String>(15);
	private ServiceException svcException;
	private String iceATH;
	private byte[] bytesMessage;
	
	private String bindingID; 
	
	private RPPCHeader rppcHeader;
	private List<byte[]> rppcFragments = null;
	private long timeStamp;
	private long expirationTimeStamp;
	private String transportId;
       
	private byte[] clientIDBytes;
	
	private Message message;
	
	/**
	 * Default Constructor
	 */
    public MessageContextImpl() {    
    }
    
    /**
     * Copies every field from msgCtx. Only the property map is duplicated. The payload array,
     * fragment list, RPPC header, reply destination and JMS message are shared with the source.
     * With copyMessageData false, the payload stays null.
     */
    public MessageContextImpl(MessageContextImpl msgCtx, boolean copyMessageData) {
    	this.bindingID = msgCtx.getBindingID();
    	if (copyMessageData) {
    		this.bytesMessage = msgCtx.getBytes();
    	}
		this.clientID = msgCtx.getClientID();
		this.clientIDBytes = msgCtx.getClientIDBytes();
		this.contextID = msgCtx.getContextID();
		this.expirationTimeStamp = msgCtx.getExpirationTimeStamp();
		this.iceATH = msgCtx.getIceATH();
		this.messageID = msgCtx.getMessageID();
		this.message = msgCtx.getMessage();
		this.refToMessageID = msgCtx.getRefToMessageID();
		this.replyTo = msgCtx.getReplyTo();
		this.rppcFragments = msgCtx.getRppcFragments();
		this.rppcHeader = msgCtx.getRppcHeader();
		this.timeStamp = msgCtx.getTimeStamp();        
		this.transportId = msgCtx.getTransportId();
		// A fresh map, so properties set on the copy do not reach the source, and the reverse.
		this.userProperties = new HashMap<String, String>(msgCtx.userProperties);
    }

    /**
     * Creates a MessageContent with a byte array
     * @param message message in byte array
     */
    public MessageContextImpl(byte[] message) {
    	this.bytesMessage = message;
    }
        
    /**
     * Creates a MessageContent with a String message
     * It uses Default Character Set to Marshall the string
     * @param message String Text message
     */
    public MessageContextImpl(String message) {
		if (message == null) {
			throw new IllegalArgumentException("Invalid Text");
		}

		// The charset name is recorded before encoding so that getText later decodes with the same
		// charset.
		String encoding = Charset.defaultCharset().name();
		this.setEncoding(encoding);
		try {
			bytesMessage = message.getBytes(encoding);
		} catch (UnsupportedEncodingException uee) {
			// Falls back to the platform default rather than failing. The stored encoding property
			// still names the charset that was asked for.
			logger.log(Level.WARN, "Unsupporting Encoding - "+ encoding, uee);
			bytesMessage = message.getBytes();
		}    
    }
    
    /**
     * Creates a MessageContent with a String message
     * It uses specified String encoding to marshall the string
     * @param message
     * @param encoding charcter set
     * @throws MessagingException exception thrown on unsupported encoding
     */
    public MessageContextImpl(String message, String encoding) throws MessagingException {
		// Unlike the one-argument constructor, an unsupported encoding is reported as a
		// MessagingException and no encoding property is stored.
		try {
			bytesMessage = message.getBytes(encoding);
		} catch (UnsupportedEncodingException uee) {
			logger.log(Level.WARN, "Unsupporting Encoding - "+ encoding, uee);
			throw new MessagingException(
					MessagingException.S_UNSUPPORTED_ENCODING,
					MessagingException.Severity.WARNING,
					"Unsupporting Encoding - " + encoding, uee);
		}    
		// Stored only after the string was encoded successfully.
		userProperties.put("MOM_ENCODING_TYPE", encoding);
    }
    
	public Destination getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(Destination replyTo) {
		this.replyTo = replyTo;
	}

    public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public String getVersion() {
		 return userProperties.get("MOM_VERSION_ID");
	}

	public void setVersion(String version) {
		 userProperties.put("MOM_VERSION_ID", version);
	}

	public String getRefToMessageID() {
		return refToMessageID;
	}

	public void setRefToMessageID(String refToMessageID) {
		this.refToMessageID = refToMessageID;
	}

	/**
	 * Returns the user properties set on the message.
	 */
	public Map<String, String> getUserProperties() {
		// Returns the live map. Changes made through it, including to the encoding, version or
		// compression keys, act on this context.
		return userProperties;
	}

	/**
	 * Updates the user properties for the message.
	 */
	public void setUserProperties(Map<String, String> userProperties) {
		// Merges into the current properties rather than replacing them. Keys absent from the
		// argument keep their values, and null leaves the map unchanged.
		if (userProperties != null)
			this.userProperties.putAll(userProperties);
	}

	/**
	 * Sets a single userproperty for the message
	 */
	public void setUserProperty(String name, String value) {
		userProperties.put(name, value);
	}

	/**
	 * Gets the value for a specific user property
	 */
	public String getUserProperty(String name) {
		return userProperties.get(name);
	}

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	/**
	 * Gets the length of the message byte array  
	 * @return message length, 0 if there is no message
	 */
	public int getMessageLength() {
		// Counts bytes, not characters: "héllo" encoded as UTF-8 gives 6.
		if (bytesMessage != null)
			return bytesMessage.length;

		return 0;
	}

	/**
	 * Gets the message byte array
	 * @return message in byte array
	 */
	public byte[] getBytes() {
		// Returns the internal array, so changing its contents changes the payload.
		return bytesMessage;
	}

	/**
	 * Sets the byte array for payload 
	 * @param message message in byte array
	 */
	public void setBytes(byte message[]) {
		bytesMessage = message;
	}

	/**
	 * Sets a string as message payload
	 * @param message String text message
	 */
	public void setText(String message) {
		if (message == null) {
			throw new IllegalArgumentException("Invalid Text");
		}

		String encoding = Charset.defaultCharset().name();
		this.setEncoding(encoding);
		try {
			bytesMessage = message.getBytes(encoding);
		} catch (UnsupportedEncodingException uee) {
			logger.log(Level.WARN, "Unsupporting Encoding - "+ encoding, uee);
			bytesMessage = message.getBytes();
		}    
	}

	/**
	 * Sets a string as message payload
	 * @param message String text message
	 * @throws MessagingException thrown on error
	 */
	public void setText(String message, String encoding) throws MessagingException {
		if (message == null) {
			throw new IllegalArgumentException("Invalid Text");
		}

		this.setEncoding(encoding);
		try {
			bytesMessage = message.getBytes(encoding);
		} catch (UnsupportedEncodingException uee) {
			logger.log(Level.WARN, "Unsupporting Encoding - "+ encoding, uee);
			throw new MessagingException(
					MessagingException.S_UNSUPPORTED_ENCODING,
					MessagingException.Severity.WARNING,
					"Unsupporting Encoding - " + encoding, uee);
		}    
	}
	
	/**
	 * Returns String representation of message content  
	 */
	public String getText() {
		if (bytesMessage == null) {
			return null;
		}
		// Decodes with the charset recorded when the text was set. A payload given through
		// setBytes or the byte-array constructor has no recorded charset unless one was set
		// separately, and is decoded with the platform default.
		String encoding = getEncoding();
		if (encoding != null) {
			try {
				return new String(bytesMessage, encoding);
			} catch (UnsupportedEncodingException e) {
				// An unknown stored charset falls through to the platform default below instead of
				// raising an error.
				e.printStackTrace();
			}
		}
		
		// Failsafe - return a string using Default Character Set
		return new String(bytesMessage);	
	}

	/**
	 * Gets the String representing the Character Encoding used to translate the Message Bytes
	 * to an OS independent String
	 * @return String 
	 */
    public String getEncoding() {
		return userProperties.get("MOM_ENCODING_TYPE");
    }
    
	/**
	 * Sets the Character Encoding used to translate the String to the Message Bytes
	 * @param encoding
	 */
    public void setEncoding(String encoding) {
		userProperties.put("MOM_ENCODING_TYPE", encoding);
    }
    
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("messageID = " + this.messageID);
		sb.append(",refToMessageID = " + this.refToMessageID);
		sb.append(",replyTo = " + this.replyTo);
		sb.append(",client id = " + this.clientID);
		// Prints every user property, including the encoding, version and compression entries.
		Iterator<Map.Entry<String,String>> it = userProperties.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,String> entry = it.next();
			sb.append(", " + entry.getKey() + " = " + entry.getValue());
		}
		sb.append(", exception = " + this.svcException);
		return sb.toString();
	}

	/**
	 * Gets the exception (ServiceException) associated with the Message Context.
	 * @return Object The exception associated with the Message Context
	 */
	public ServiceException getServiceException() {
		return svcException;
	}

	/**
	 * Sets the exception (ServiceException) to be associated with the Message Context.
	 * @param svcException
	 */
	public void setServiceException(ServiceException svcException) {
		this.svcException = svcException;
	}

	/**
	 * Gets the ICE Authentation Token, if any, associated with the Message.
	 * @return String The ICE Authentation Token, if any, associated with the Message.
	 */
	public String getIceATH() {
		return iceATH;
	}

	public void setIceATH(String iceATH) {
		this.iceATH = iceATH;
	}

	/**
	 * Gets the RPPC Header associated with the message
	 * @return RPPCHeader
	 */
	public RPPCHeader getRppcHeader() {
		return this.rppcHeader;
	}

	/**
	 * Sets the RPPC Header for the message
	 * @param rppcHeader
	 */
	public void setRppcHeader(RPPCHeader rppcHeader) {
		this.rppcHeader = rppcHeader;
	}
	
	/**
	 * Sets the RPPC fragments for the message
	 * @param rppcFragments
	 */
	public void setRppcFragments(List<byte[]> rppcFragments) {
		this.rppcFragments = rppcFragments;
	}
	
	/**
	 * Gets the RPPC fragments associated with the message
	 * @return List<byte[]>
	 */
	public List<byte[]> getRppcFragments() {
		return rppcFragments;
	}
	
	public void setCompressedPayload() {
		userProperties.put("MOM_COMPRESSED_PAYLOAD",
				Boolean.TRUE.toString());
	}

	public boolean isCompressedPayload() {
		// Only the text "true", in any letter case, counts as compressed. A missing key or any
		// other value gives false.
		String isCompressed = userProperties.get("MOM_COMPRESSED_PAYLOAD");
		if (isCompressed != null)
			return (Boolean.parseBoolean(isCompressed));

		return false;
	}

	/**
	 * @see com.zendanix.messaging.service.MessageContext.setContextID(String)
	 */
	public void setContextID(String contextID) {
		this.contextID = contextID;
	}
	
	/**
	 * @see com.zendanix.messaging.service.MessageContext.getContextID()
	 */
	public String getContextID() {
		return this.contextID;
	}

	/**
	 * @see com.zendanix.messaging.service.MessageContext.getBindingID()
	 */
	public String getBindingID() {
		return bindingID;
	}

	/**
	 * @see com.zendanix.messaging.service.MessageContext.setBindingID()
	 */
	public void setBindingID(String bindingID) {
		this.bindingID = bindingID;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public long getExpirationTimeStamp() {
		return expirationTimeStamp;
	}

	public void setExpirationTimeStamp(long expirationTimeStamp) {
		this.expirationTimeStamp = expirationTimeStamp;
	}

	public String getTransportId() {
		return transportId;
	}

	public void setTransportId(String transportId) {
		this.transportId = transportId;
	}

	public byte[] getClientIDBytes() {
		return clientIDBytes;
	}

	public void setClientIDBytes(byte[] clientIdBytes) {
		this.clientIDBytes = clientIdBytes;
	}

	/**
	 * @return the message
	 */
	public Message getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(Message message) {
		this.message = message;
	}
	
	public void acknowledge() throws MessagingException {
		try {
			// Without an attached JMS message, acknowledging does nothing and raises nothing.
			if (message != null) {
				message.acknowledge();
			}
		} catch (JMSException e) {
			// JMS failures are rethrown as MessagingException, with the JMSException kept as the
			// cause.
			throw new MessagingException(
					MessagingException.S_UNABLE_TO_ACKNOWLEDGE,
					MessagingException.Severity.WARNING, "Unable to acknowledge",
					e);
		}
	}

}

package com.zendanix.messaging.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contains the queues/destinations where the listen operation is performed.
 * Attributes like number of threads for these receiving queues/destinations are also stored to this object.
 */
public class DestinationReceiveAttributes implements Serializable {
	private static final Logger logger = Logger.getLogger(DestinationReceiveAttributes.class.getName());
	/**
	 * Fixed so that serialized forms stay compatible when fields change.
	 */
	private static final long serialVersionUID = 1545472215622776141L;

	private String[] destination;
	private boolean nonJMSClient;
	/**
	 * Default is 3
	 */
	private int minThreadCount = MOMDefaults.DEFAULT_CONSUMER_MIN_THREADS;
	/**
	 * Default is 15
	 */
	private int maxThreadCount = MOMDefaults.DEFAULT_CONSUMER_MAX_THREADS;
	/**
	 * Default is false
	 */
	private boolean transacted = false;
	/**
	 * Message selector, default is none
	 */
	private String selector = null;
	/**
	 * Default is false
	 */
	private boolean asfModel = false;

	/**
	 * ackMode
	 */
	private MOMConstants.SessionAckType ackMode = MOMConstants.SessionAckType.AUTO_ACKNOWLEDGE;

	/**
	 * value of ackMode for this destination, the custom one for VENDOR_SPECIFIC
	 */
	private int ackModeValue = ackMode.value();

	/**
	 * Message dispatch policy - what to do if sending to the proxy rejects the
	 * message
	 */
	private MOMConstants.DispatchPolicy dispatchPolicy = MOMConstants.DispatchPolicy.BLOCK;

	/**
	 * How many times to retry dispatching a message before giving up in case of errors in sending
	 */
	private Long dispatchRetriesCount = MOMDefaults.DEFAULT_DISPATCH_RETRIES_COUNT;

	/**
	 * Timeout (in milli seconds) for each attempt to send a message to the proxy.
	 */
	private Long dispatchTimeoutMillis = MOMDefaults.DEFAULT_DISPATCH_TIMEOUT_MILLIS;

	/**
	 * @param destination comma separated list of destinations
	 */
	public DestinationReceiveAttributes(String destination) {
		setDestination(destination);
	}
	
	/**
	 * Sets the destination.
	 *
	 * @param destination
	 */
	void setDestination(String destination) {
		// Removes every space before splitting, so " q1, q2 " gives ["q1", "q2"]. A null argument
		// throws NullPointerException.
		this.destination = destination.replace(" ", "").split(",");
	}

	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		
		if (!(other instanceof DestinationReceiveAttributes)) {
			return false;
		}
		
		DestinationReceiveAttributes svcAttr = (DestinationReceiveAttributes) other;
		//check the list of Destinations present.
		boolean destEq = (destination.length == svcAttr.destination.length);
		if (destEq) {
			ArrayList<String> sdList = new ArrayList<>(Arrays.asList(svcAttr.destination));
			destEq = sdList.containsAll(new ArrayList<>(Arrays.asList(destination))) && Arrays.asList(destination).containsAll(sdList);
		}

		boolean selectorEq = selector != null ? selector.equals(svcAttr.selector) : svcAttr.selector == null;
		// Ack mode, dispatch settings, asfModel and nonJMSClient take no part in equality.
		return destEq && (minThreadCount == svcAttr.minThreadCount && maxThreadCount == svcAttr.maxThreadCount) && transacted == svcAttr.transacted && selectorEq;
	}
	
	public int hashCode() {
		// Destinations are left out so that lists equal in any order still hash alike. Zero counts
		// count as 1 so they do not zero the product; for example min 3, max 15, no selector and
		// not transacted give 45. Products past the int range wrap.
		int hash = 1;
		hash *= (0 == minThreadCount ? 1 : minThreadCount);
		hash *= (0 == maxThreadCount ? 1 : maxThreadCount);
		hash *= (null == selector ? 1 : selector.hashCode());
		
		hash += transacted ? 1 : 0;
		
		return hash;
	}

	/**
	 * Gets the selector.
	 *
	 * @return selector
	 */
	public String getSelector() {
		return selector;
	}

	/**
	 * Sets the selector.
	 *
	 * @param selector
	 */
	void setSelector(String selector) {
		this.selector = selector;
	}
	
	/**
	 * Overriding the toString method.
	 */
	public String toString() {
		StringBuilder str = new StringBuilder();
		for (String s : destination) {
			str.append(s).append("/");
		}
		
		str.append(minThreadCount).append("/");
		str.append(maxThreadCount).append("/");
		str.append(transacted).append("/");
		str.append(selector);
		
		return str.toString();
	}

	/**
	 * Gets the destinations.
	 *
	 * @return String (array)
	 */
	public String[] getDestination() {
		// Returns the internal array, so changes to it show in this object.
		return destination;
	}

	/**
	 * Gets the max thread count.
	 *
	 * @return
	 */
	public int getMaxConsumerThreadCount() {
		return maxThreadCount;
	}

	/**
	 * Sets the max thread count.
	 *
	 * @param maxThreadCount the max thread count
	 */
	public void setMaxThreadCount(int maxThreadCount) {
		this.maxThreadCount = maxThreadCount;
	}

	/**
	 * Gets the min thread count.
	 *
	 * @return
	 */
	public int getMinConsumerThreadCount() {
		return minThreadCount;
	}

	/**
	 * Sets the min thread count.
	 *
	 * @param minThreadCount the min thread count
	 */
	public void setMinThreadCount(int minThreadCount) {
		this.minThreadCount = minThreadCount;
	}

	/**
	 * Gets the transacted flag.
	 *
	 * @return
	 */
	public boolean isTransacted() {
		return transacted;
	}

	/**
	 * Sets the transacted indicator.
	 *
	 * @param transacted the transacted flag
	 */
	public void setTransacted(boolean transacted) {
		this.transacted = transacted;
	}

	/**
	 * Sets destinations.
	 *
	 * @param destination new list of destinations
	 */
	public void setDestination(String[] destination) {
		// The array is stored as given, with no splitting or space removal.
		this.destination = destination;
	}

	/**
	 * Sets if we are consuming messages according to ASF model.
	 *
	 * @param asfModel
	 */
	public void setAsfModel(boolean asfModel) {
		this.asfModel = asfModel;
	}

	/**
	 * Returns true if using ASF Model to receive messages.
	 */
	public boolean isAsfModel() {
		return asfModel;
	}
	
	/**
	 * Returns true if non-JMS adapter was instantiated for that service
	 *
	 * @return true when using non-JMS receiver
	 */
	public boolean isNonJMSClient() {
		return nonJMSClient;
	}

	/**
	 * Sets if NONJMS proxy was instantiated for that service
	 *
	 * @param nonJMSClient true if non-JMS receiver
	 */
	public void setNonJMSClient(boolean nonJMSClient) {
		this.nonJMSClient = nonJMSClient;
	}

	/**
	 * Get acknowledgement mode
	 * 
	 * @return acknowledge mode
	 */
	public MOMConstants.SessionAckType getAckMode() {
		return ackMode;
	}

	/**
	 * Get acknowledgement mode value of this destination
	 *
	 * @return the acknowledge mode value, the custom one for VENDOR_SPECIFIC
	 */
	public int getAckModeValue() {
		return ackModeValue;
	}
	
	/**
	 * Set acknowledgement mode value
	 *
	 * @param ackType "ackMode" - either type of acknowledgement, or VENDOR_SPECIFIC
	 * @param customValue the value for the vendor specific acknowledgement
	 */
	void setAckMode(String ackType, String customValue) {
		try {
			if (ackType != null) {
				// Matching ignores case. An unknown name leaves the previous mode and value in
				// place and logs a warning.
				ackMode = MOMConstants.SessionAckType.valueOf(ackType.toUpperCase());
				ackModeValue = ackMode.value();
			}
		} catch (IllegalArgumentException e) {
			logger.log(Level.WARNING, "Invalid Acknowlege mode - " + ackType + " using " + ackMode);
		}
		// Tested even when ackType is null, so a custom value applies to a VENDOR_SPECIFIC mode
		// already set.
		if (ackMode == MOMConstants.SessionAckType.VENDOR_SPECIFIC) {
			if (customValue != null) {
				try {
					// The value set above stays when the custom value is missing or not an
					// integer.
					ackModeValue = Integer.parseInt(customValue);
					logger.log(Level.WARNING, "Using custom acknowledge mode value: " + ackModeValue);
				} catch (NumberFormatException e) {
					logger.log(Level.WARNING, "Incorrect acknowledge mode value provided - using default: " + ackMode.value());
				}
			} else {
				logger.log(Level.WARNING, "No custom acknowledge mode value provided - using default: " + ackMode.value());
			}
		}
	}

	public MOMConstants.DispatchPolicy getDispatchPolicy() {
		return dispatchPolicy;
	}

	public void setDispatchPolicy(MOMConstants.DispatchPolicy dispatchPolicy) {
		this.dispatchPolicy = dispatchPolicy;
	}

	public Long getDispatchRetriesCount() {
		return dispatchRetriesCount;
	}

	public void setDispatchRetriesCount(Long dispatchRetriesCount) {
		this.dispatchRetriesCount = dispatchRetriesCount;
	}

	public Long getDispatchTimeoutMillis() {
		return dispatchTimeoutMillis;
	}

	public void setDispatchTimeoutMillis(Long dispatchTimeoutMillis) {
		this.dispatchTimeoutMillis = dispatchTimeoutMillis;
	}
}

package com.zendanix.messaging.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class UniqueIDGenerator {
	private static Logger logger = Logger.getLogger(UniqueIDGenerator.class.getName());
	/**
	 * The sequence cycles within [MIN_SEQUENCE, MAX_SEQUENCE). Its hex form is 8 digits at the
	 * start (3b9aca00) and 9 digits from 4294967296 upward.
	 */
	private static final long MIN_SEQUENCE = 1000000000;
	private static final long MAX_SEQUENCE = 9999999999L;
	private static AtomicLong sequence = new AtomicLong(MIN_SEQUENCE);

	// Builds a hex UID string (48 chars for an IPv4 address):
	// the IP address bytes as hex,
	// the identity hash code of this instance plus the current thread id,
	// the current nano time stamp twice and a random value twice.
	private String getUID() {
		long timeStamp = 0;
		StringBuilder retVal = new StringBuilder(48);

		try {
			// Add the IP address to the UID, the loopback address if the host name does not resolve.
			InetAddress addr;
			try {
				addr = InetAddress.getLocalHost();
			} catch (UnknownHostException e) {
				addr = InetAddress.getLoopbackAddress();
			}
			// IPv6 yields 16 bytes, or 32 hex characters, which makes the UID 72 characters
			// instead of 48.
			byte[] ipaddr = addr.getAddress();

			for (int i = 0; i < ipaddr.length; i++) {
				Byte token = new Byte(ipaddr[i]);
				// Masking with 0xFF turns a negative byte into 0 to 255, so -64 becomes "c0";
				// padding keeps each byte two wide, so 10 becomes "0a".
				String tmpStr = Integer.toHexString(token.intValue() & 0x00FF);

				while (tmpStr.length() < 2) {
					tmpStr = "0" + tmpStr;
				}

				retVal.append(tmpStr);
			}

			// Get the identity hash code of this instance, add the current thread id.
			String tmpStr = Long.toHexString(System.identityHashCode(this));
			tmpStr += Long.toHexString(Thread.currentThread().getId());

			while (tmpStr.length() < 8) {
				tmpStr = "0" + tmpStr;
			}
			// The hash and thread id together can exceed 8 hex characters; only the first 8 are
			// kept.
			retVal.append(tmpStr.substring(0, 8));
			// Get the current Time stamp.
			timeStamp = System.nanoTime();  
			tmpStr = Long.toHexString(timeStamp);		
			retVal.append(tmpStr.substring(0, 8));
			// append the timestamp again.
			retVal.append(tmpStr.substring(0, 8));
			
			// A missing SHA1PRNG algorithm, like any failure here, surfaces as
			// IllegalStateException.
			SecureRandom prng = SecureRandom.getInstance("SHA1PRNG");

			// A UID string is converted to a byte array
			// to seed the SecureRandom Object.
			prng.setSeed((new UID()).toString().getBytes());

			tmpStr = Long.toHexString(prng.nextLong());

			while (tmpStr.length() < 8) {
				tmpStr = "0" + tmpStr;
			}
			
			// Append the random value twice.
			retVal.append(tmpStr.substring(0, 8));
			retVal.append(tmpStr.substring(0, 8));

		} catch (Exception ex) {
			throw new IllegalStateException("Error Generating UID!", ex);
		}

		// Return lower case.
		return retVal.toString().toLowerCase();
	}

	/**
	 * For IPv4 the result is "ID:" plus 48 hex characters, 51 in all.
	 */
	public String getUniqueID() {
		return "ID:" + new String(getUniqueIDAsBytes());
	}

	public static String getNextUniqueID(String uid) {
		try {
			String tmpStr = getNextSequence();		
			// Replaces the last 8 or 9 characters of uid with the sequence in hex. A null or
			// too-short uid is logged and returned unchanged, but the sequence number is still
			// consumed.
			uid = uid.substring(0, uid.length() - tmpStr.length()) + tmpStr.substring(0, tmpStr.length());		
		} catch (Exception ex) {
			logger.log(Level.WARN, "Error Generating UID!", ex);
		}
		return uid;
	}

	public static String getNextSequence() {
		
		// getAndUpdate returns the previous value. When the next value would reach MAX_SEQUENCE it
		// wraps to MIN_SEQUENCE, so MAX_SEQUENCE itself is never returned.
		return Long.toHexString(sequence.getAndUpdate(s -> s + 1 >= MAX_SEQUENCE ? MIN_SEQUENCE : s + 1)); 
	}

	/**
	 * Returns the bytes of a newly generated uid.
	 * 
	 * @return byte[]
	 */
	private byte[] getUniqueIDAsBytes() {
		// A fresh instance gives each call a new identity hash code.
		return new UniqueIDGenerator().getUID().getBytes();
	}
}

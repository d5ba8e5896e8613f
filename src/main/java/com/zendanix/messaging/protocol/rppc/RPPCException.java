/*
 * Checked exception for RPPC header errors, such as unparsable bytes or wrongly sized fields.
 */
package com.zendanix.messaging.protocol.rppc;

public class RPPCException extends Exception {
	private static final long serialVersionUID = -2006293729114093886L;
	
	public RPPCException() {
		super();
	}

	public RPPCException(String message) {
		super(message);
	}

	/**
	 * Wraps a lower-level failure as its cause, as header parsing does.
	 */
	public RPPCException(String message, Throwable cause) {
		super(message, cause);
	}

	public RPPCException(Throwable cause) {
		super(cause);
	}

}

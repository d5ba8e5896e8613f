package com.zendanix.messaging.transform;

/**
 * Thrown when a message transformer cannot transform a message.
 */
public class TransformerException extends Exception {
	private static final long serialVersionUID = 4470127563842735311L;

	public TransformerException(String message, Throwable cause) {
		super(message, cause);
	}
}

package org.solmerio.engine.service.shared.client;

/** A service call failed: no answer, or an answer with an error status. */
public class ServiceCallException extends Exception {

	private static final long serialVersionUID = 1L;

	/** HTTP status of the answer, -1 if there was none. */
	private final int statusCode;

	/** Constructor for a call that got no (usable) answer. */
	public ServiceCallException(String message, Throwable cause) {
		super(message, cause);
		this.statusCode = -1;
	}

	/** Constructor for an answer with an error status; the body is already part of the message. */
	public ServiceCallException(String message, int statusCode, String responseBody) {
		super(message);
		this.statusCode = statusCode;
	}

	/** Returns the HTTP status of the answer, -1 if there was none. */
	public int getStatusCode() {
		return statusCode;
	}
}

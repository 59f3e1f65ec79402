package org.solmerio.engine.service.shared;

/** MIME types used in the headers of service calls. */
public enum EMimeType {

	/** Plain text. */
	PLAIN("text/plain"),

	/** JSON. */
	JSON("application/json"),

	/** XML. */
	XML("application/xml");

	private final String type;

	EMimeType(String type) {
		this.type = type;
	}

	/** Returns the MIME type string. */
	public String getType() {
		return type;
	}
}

package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

/** The service API version of a server or client and the oldest version it still supports. */
public class ServiceApiInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int apiVersion;
	private final int minSupportedApiVersion;
	/** Where to reach the server's administrator; null for a client. */
	private final String adminContextUrl;

	/** Constructor. */
	public ServiceApiInfo(int apiVersion, int minSupportedApiVersion, String adminContextUrl) {
		this.apiVersion = apiVersion;
		this.minSupportedApiVersion = minSupportedApiVersion;
		this.adminContextUrl = adminContextUrl;
	}

	/** Returns the API version. */
	public int getApiVersion() {
		return apiVersion;
	}

	/** Returns the oldest API version of the other side that is still supported. */
	public int getMinSupportedApiVersion() {
		return minSupportedApiVersion;
	}

	/** Returns where to reach the server's administrator. */
	public String getAdminContextUrl() {
		return adminContextUrl;
	}
}

package org.solmerio.engine.service.shared.client;

/** Connection details of a Melnevo server: URL, credentials and call timeout. */
public class ServerDetails {

	private final String url;
	private final String username;
	private final String password;
	private final int timeoutSeconds;

	/** Constructor. */
	public ServerDetails(String url, String username, String password, int timeoutSeconds) {
		this.url = url;
		this.username = username;
		this.password = password;
		this.timeoutSeconds = timeoutSeconds;
	}

	/** Returns the base URL of the server. */
	public String getUrl() {
		return url;
	}

	/** Returns the user name. */
	public String getUsername() {
		return username;
	}

	/** Returns the password (or access key). */
	public String getPassword() {
		return password;
	}

	/** Returns the timeout of service calls in seconds (0: none). */
	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}
}

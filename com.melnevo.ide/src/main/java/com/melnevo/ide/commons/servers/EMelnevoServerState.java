package com.melnevo.ide.commons.servers;

/** The state of the connection to a Melnevo server, as far as the plug-in knows it. */
public enum EMelnevoServerState {

	/** The server answers and the credentials are accepted. */
	REACHABLE("Melnevo server is reachable."),

	/** The server does not answer. */
	UNREACHABLE("Melnevo server is not reachable."),

	/** The server rejects the credentials. */
	NOT_AUTHENTICATED("Please check the user name and password in the server settings."),

	/** Melnevo is switched off in the project's settings. */
	DISABLED_FOR_PROJECT("Melnevo is disabled for this project."),

	/** The server's API version does not fit the plug-in. */
	API_VERSION_MISMATCH("The server's API version is not supported by this plug-in."),

	/** The project's Melnevo settings are incomplete. */
	NOT_CONFIGURED("The Melnevo server or project is not configured for this project.");

	private final String description;

	EMelnevoServerState(String description) {
		this.description = description;
	}

	/** Returns the description shown to the user. */
	public String getDescription() {
		return description;
	}
}

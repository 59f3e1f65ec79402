package com.melnevo.ide.commons.servers;

import java.util.Objects;

import org.solmerio.engine.service.shared.client.ServerDetails;

/** The details of a configured Melnevo server, identified by its symbolic name. */
public class NamedServerDetails extends ServerDetails {

	private final String symbolicName;
	private final boolean enabled;
	private final String preCommitBranch;

	/** Creates the details of the server with the given symbolic name. */
	public NamedServerDetails(String symbolicName, String url, String username, String password, int timeoutSeconds,
			boolean enabled, String preCommitBranch) {
		super(url, username, password, timeoutSeconds);
		this.symbolicName = Objects.requireNonNull(symbolicName);
		this.enabled = enabled;
		this.preCommitBranch = preCommitBranch;
	}

	/** Returns the name under which the server is configured. */
	public String getSymbolicName() {
		return symbolicName;
	}

	/** Returns whether the server is switched on. */
	public boolean isEnabled() {
		return enabled;
	}

	/** Returns the branch on the server that holds this user's pre-commit results. */
	public String getPreCommitBranch() {
		return preCommitBranch;
	}

	@Override
	public int hashCode() {
		return symbolicName.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof NamedServerDetails && symbolicName.equals(((NamedServerDetails) other).symbolicName);
	}

	@Override
	public String toString() {
		// Logged, so it never contains the password.
		return symbolicName + " (" + getUrl() + ")";
	}
}

package com.melnevo.ide.commons.precommit;

import java.util.Objects;

/** Identifies where pre-commit results belong: a Melnevo project on a server. */
public final class TargetSlot {

	private final String serverId;
	private final String projectId;

	/** Creates the slot of the project on the server with the given symbolic name. */
	public TargetSlot(String serverId, String projectId) {
		this.serverId = Objects.requireNonNull(serverId);
		this.projectId = Objects.requireNonNull(projectId);
	}

	/** Returns the symbolic name of the server. */
	public String getServerId() {
		return serverId;
	}

	/** Returns the Melnevo project. */
	public String getProjectId() {
		return projectId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverId, projectId);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TargetSlot)) {
			return false;
		}
		TargetSlot that = (TargetSlot) other;
		return serverId.equals(that.serverId) && projectId.equals(that.projectId);
	}

	@Override
	public String toString() {
		return projectId + " @ " + serverId;
	}
}

package com.melnevo.ide.client;

import com.melnevo.ide.commons.servers.NamedServerDetails;

import java.util.Objects;

/**
 * Mapping of a common workspace {@link IResource} to a combination of a linked Melnevo
 * server, a branch name and an uniform path.
 *
 */
public class MappedResource {

	/** The uniform Path (common name for relative paths across VCS). */
	private final String uniformPath;

	/** The name of the Melnevo project associated with {@link IResource}. */
	private final String projectName;

	/**
	 * The name of the Melnevo server connection associated with the {@link IResource}.
	 */
	private final String symbolicServerName;

	/**
	 * The detected branch. This may be empty, in which case Melnevo is queried to
	 * return the default branch.
	 */
	private String branch;

	/**
	 * branch may be empty; it is filled in later through setBranch.
	 */
	public MappedResource(String uniformPath, String projectName, String branch, String symbolicServerName) {
		this.uniformPath = uniformPath;
		this.projectName = projectName;
		this.branch = branch;
		this.symbolicServerName = symbolicServerName;
	}

	public String getUniformPath() {
		return uniformPath;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getBranch() {
		return branch;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	/** Returns the server details this mapped resource is mapped to. */
	public NamedServerDetails getServerDetails() {
		// The server is looked up by symbolic name on every call rather than stored, so the result
		// follows the registry's current entry for that name.
		return MelnevoConnectionRegistry.getInstance().getServer(symbolicServerName);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality includes the mutable branch, so calling setBranch changes both equals and
		// hashCode; an instance held in a hash-based collection becomes unfindable after its
		// branch changes.
		if (obj instanceof MappedResource) {
			MappedResource other = (MappedResource) obj;
			return Objects.equals(projectName, other.projectName)
					&& Objects.equals(symbolicServerName, other.symbolicServerName)
					&& Objects.equals(uniformPath, other.uniformPath)
					&& Objects.equals(branch, other.branch);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(branch, projectName, symbolicServerName, uniformPath);
	}

	@Override
	public String toString() {
		return "MappedResource [uniformPath=" + uniformPath + ", projectName=" + projectName
				+ ", symbolicServerName=" + symbolicServerName + ", branch=" + branch + "]";
	}

}

/*
 * Immutable value that identifies a code file or folder on a remote server by server ID, project,
 * optional branch and uniform path. Instances come only from the two factories, which fix the
 * folder flag. The constructor rejects null required fields and any path that is not a code path.
 * Equality and hashing use all five fields, so a file and a folder with the same path are
 * different references.
 */
package com.melnevo.ide.commons.model;

import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Uniquely identifies a resource on a remote Melnevo server, for example a file or folder. In particular, this does
 * <em>not</em> identify local resources like workspace {@code IElement}s or IntelliJ {@code File}s, it purely refers to
 * some resource in the Melnevo repository.
 */
public final class RemoteResourceReference {

	private final String serverId;
	private final String melnevoProject;
	private final String branch;
	private final UniformPath uniformPath;
	private final boolean isFolder;

	public static RemoteResourceReference forFile(String serverId, String melnevoProject,
			String branch, UniformPath uniformPath) {
		return new RemoteResourceReference(serverId, melnevoProject, branch, uniformPath, false);
	}

	public static RemoteResourceReference forFolder(String serverId, String melnevoProject,
			String branch, UniformPath uniformPath) {
		return new RemoteResourceReference(serverId, melnevoProject, branch, uniformPath, true);
	}

	private RemoteResourceReference(String serverId, String melnevoProject, String branch, UniformPath uniformPath,
			boolean isFolder) {
		// Null checks run before the code-path check, so a null path raises NullPointerException,
		// not IllegalArgumentException.
		this.serverId = Objects.requireNonNull(serverId);
		this.melnevoProject = Objects.requireNonNull(melnevoProject);
		this.branch = branch; // may be null
		this.uniformPath = Objects.requireNonNull(uniformPath);
		this.isFolder = isFolder;

		// This runs after all fields are assigned, but the throw means no instance escapes with a
		// non-code path.
		if (!uniformPath.isCodePath()) {
			throw new IllegalArgumentException("Not a code resource");
		}
	}

	public String getServerId() {
		return serverId;
	}

	public String getMelnevoProject() {
		return melnevoProject;
	}

	/**
	 * A null branch becomes an empty Optional. Equality compares the raw null, so two references
	 * without a branch can still be equal.
	 */
	public Optional<String> getBranch() {
		return Optional.ofNullable(branch);
	}

	public UniformPath getUniformPath() {
		return uniformPath;
	}

	public boolean isFolder() {
		return isFolder;
	}

	@Override
	public int hashCode() {
		// This hashes exactly the fields that equals compares, which keeps the two consistent for
		// hash-based collections.
		return Objects.hash(serverId, melnevoProject, branch, uniformPath, isFolder);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		// The class is final, so the exact-class test matches any other instance of this type.
		if (getClass() != other.getClass()) {
			return false;
		}
		RemoteResourceReference that = (RemoteResourceReference) other;
		if (Objects.equals(serverId, that.serverId)
				&& Objects.equals(melnevoProject, that.melnevoProject) && Objects.equals(branch, that.branch)
				&& Objects.equals(uniformPath, that.uniformPath) && (isFolder == that.isFolder)) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}

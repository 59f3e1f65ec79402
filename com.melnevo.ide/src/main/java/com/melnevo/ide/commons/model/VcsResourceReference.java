package com.melnevo.ide.commons.model;

import java.util.Objects;

/** A resource at a symbolic commit or branch. */
public final class VcsResourceReference {

	private final ResourceReference resource;
	private final String symbolicCommit;

	/** Creates a reference; the symbolic commit may be null. */
	public VcsResourceReference(ResourceReference resource, String symbolicCommit) {
		this.resource = Objects.requireNonNull(resource);
		this.symbolicCommit = symbolicCommit;
	}

	@Override
	public int hashCode() {
		return Objects.hash(resource, symbolicCommit);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof VcsResourceReference)) {
			return false;
		}
		VcsResourceReference that = (VcsResourceReference) other;
		return resource.equals(that.resource) && Objects.equals(symbolicCommit, that.symbolicCommit);
	}

	@Override
	public String toString() {
		return resource + "@" + symbolicCommit;
	}
}

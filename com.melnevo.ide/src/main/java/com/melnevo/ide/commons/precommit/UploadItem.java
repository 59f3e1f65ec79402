package com.melnevo.ide.commons.precommit;

import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.Objects;

/** A locally updated or removed file to upload as pre-commit data, with its counterpart on the server. */
public final class UploadItem {

	private final ResourceReference resource;
	private final RemoteResourceReference remoteResource;
	private final boolean removed;

	/** Creates an item for a file that was updated (removed false) or removed (removed true) locally. */
	public UploadItem(ResourceReference resource, RemoteResourceReference remoteResource, boolean removed) {
		this.resource = Objects.requireNonNull(resource);
		this.remoteResource = Objects.requireNonNull(remoteResource);
		this.removed = removed;
	}

	/** Returns the local file. */
	public ResourceReference getResource() {
		return resource;
	}

	/** Returns the file on the server. */
	public RemoteResourceReference getRemoteResource() {
		return remoteResource;
	}

	/** Returns whether the file was updated (added or changed) locally. */
	public boolean isUpdated() {
		return !removed;
	}

	/** Returns whether the file was removed locally. */
	public boolean isRemoved() {
		return removed;
	}

	@Override
	public String toString() {
		return (removed ? "removed " : "updated ") + resource;
	}
}

package com.melnevo.ide.commons.model;

import java.util.Optional;

/** A local file or folder, possibly inside an {@link IIDEProject}. */
public interface IPhysicalResource {

	/** Returns whether this is a folder (or project root) rather than a file. */
	boolean isFolder();

	/** Returns the reference to this resource's location. */
	ResourceReference toReference();

	/** Returns the name of this resource, i.e. the last segment of its path. */
	String getName();

	/** Returns the path of this resource, which also serves as a key for it. */
	String getPath();

	/** Returns the IDE project this resource belongs to, if any. */
	Optional<IIDEProject> getIDEProject();
}

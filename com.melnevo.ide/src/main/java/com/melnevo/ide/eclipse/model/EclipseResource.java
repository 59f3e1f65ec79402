package com.melnevo.ide.eclipse.model;

import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.ResourceReference;

import java.net.URI;
import java.util.Optional;

import org.eclipse.core.resources.IResource;

/** An Eclipse workspace resource as an {@link IPhysicalResource}. */
public class EclipseResource implements IPhysicalResource {

	private final IResource resource;

	/** Constructor. */
	public EclipseResource(IResource resource) {
		this.resource = resource;
	}

	/** Returns the wrapped resource. */
	public IResource getResource() {
		return resource;
	}

	/** Returns the workspace path, e.g. /project/src/A.java. */
	@Override
	public String getPath() {
		return resource.getFullPath().toString();
	}

	@Override
	public String getName() {
		return resource.getName();
	}

	@Override
	public boolean isFolder() {
		return resource.getType() != IResource.FILE;
	}

	/** Returns the project of the resource; empty for the workspace root. */
	@Override
	public Optional<IIDEProject> getIDEProject() {
		return Optional.ofNullable(resource.getProject()).map(EclipseProject::new);
	}

	/** Returns the reference of the resource's location. */
	@Override
	public ResourceReference toReference() {
		URI location = resource.getLocationURI();
		if (isFolder()) {
			return ResourceReference.forFolder(ResourceReference.ensurePathHasTrailingSlash(location));
		}
		return ResourceReference.forFile(location);
	}
}

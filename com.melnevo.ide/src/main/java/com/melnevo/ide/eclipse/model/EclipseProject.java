/*
 * Wraps an Eclipse IProject as an IDE project; getProject returns the raw IProject, which callers
 * cast back, and the root is an EclipseResource for it.
 */
package com.melnevo.ide.eclipse.model;

import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;

import org.eclipse.core.resources.IProject;

public class EclipseProject implements IIDEProject {

	private final IProject project;

	public EclipseProject(IProject project) {
		this.project = project;
	}

	@Override
	public IPhysicalResource getRootDirectory() {
		return new EclipseResource(project);
	}

	@Override
	public Object getProject() {
		return project;
	}
}

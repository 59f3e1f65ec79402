/*
 * Resolves an Eclipse resource to its mapped server-side resource, and reads a project's mapping
 * settings from the prefix mapping registry of the wrapped Eclipse project. ADT resources go
 * through a dedicated URI mapping. Every other resource is mapped relative to its project's root
 * directory, using the settings that getSettings builds.
 */
package com.melnevo.ide.eclipse.mappings.services;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.client.ResourceMapperException;
import com.melnevo.ide.client.adt.AdtUriMapping;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.MappedResource;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.eclipse.model.EclipseProject;
import com.melnevo.ide.eclipse.model.EclipseResource;
import com.melnevo.ide.eclipse.util.LegacyConversionUtils;

import java.util.Optional;

import org.solmerio.ide.commons.ui.adt.AdtUtils;
import org.solmerio.ide.commons.ui.logging.LoggingUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Maps Eclipse resources to Melnevo paths: ADT resources through the ADT URI mapping, all others
 * through the owning project's prefix mapping settings.
 */
public class EclipseProjectSettingsService implements IIDEProjectSettingsService {
	@Override
	public MappedResource getMappedResource(IPhysicalResource resource) {
		try {
			IResource eclipseResource = ((EclipseResource) resource).getResource();
			if (AdtUtils.isAdtResource(eclipseResource)) {
				return LegacyConversionUtils
						.toCommonsMappedResource(AdtUriMapping.mapAdtToMelnevo(eclipseResource));
			}
		} catch (CoreException | ResourceMapperException e) {
			// A failed mapping is logged and yields null rather than an exception. An ADT resource
			// that fails is never retried through the prefix mapping.
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
			return null;
		}

		Optional<IIDEProject> project = resource.getIDEProject();
		// Without an owning project there is no root directory to map against.
		if (!project.isPresent()) {
			return null;
		}

		// The interface's static helper does the mapping from the resource reference, the project
		// root reference and that project's current settings.
		return IIDEProjectSettingsService.getMappedResource(resource.toReference(),
				project.get().getRootDirectory().toReference(),
				getSettings(project.get()));
	}

	@Override
	public IDEProjectSettings getSettings(IIDEProject ideProject) {
		// Expects an EclipseProject wrapping an IProject. The registry is fetched for that project
		// on every call and nothing is cached here.
		PrefixMappingRegistry mappingRegistry = PrefixMappingRegistry
				.getInstance((IProject) ((EclipseProject) ideProject).getProject());
		return LegacyConversionUtils.toIdeProjectSettings(mappingRegistry);
	}

	@Override
	public void updateSettings(IIDEProject ideProject, IDEProjectSettings settings) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
}

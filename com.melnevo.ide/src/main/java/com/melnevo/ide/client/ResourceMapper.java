package com.melnevo.ide.client;

import com.melnevo.ide.client.adt.AdtUriMapping;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.vcs.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.eclipse.model.EclipseProject;
import com.melnevo.ide.eclipse.model.EclipseResource;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import com.melnevo.ide.eclipse.util.LegacyConversionUtils;

import java.util.Optional;

import org.solmerio.ide.commons.ui.adt.AdtUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Maps workspace resources to Melnevo uniform paths and back, using the prefix mappings of the
 * project's {@link PrefixMappingRegistry} (ADT resources through {@link AdtUriMapping}).
 */
public class ResourceMapper {

	/**
	 * Maps the resource to Melnevo, on the branch of the local checkout, else the project's default
	 * branch. Returns null when no prefix mapping matches or the resource is the workspace root.
	 *
	 * @throws ResourceMapperException if the project is not mapped to a configured server
	 */
	public static MappedResource localToMelnevoResource(IResource resource) throws ResourceMapperException {
		try {
			if (AdtUtils.isAdtResource(resource)) {
				return AdtUriMapping.mapAdtToMelnevo(resource);
			}
		} catch (CoreException e) {
			throw new ResourceMapperException(e.getMessage(), e);
		}
		IProject project = resource.getProject();
		if (project == null) {
			return null;
		}
		PrefixMappingRegistry registry = getMappedRegistry(project);
		com.melnevo.ide.commons.mappings.MappedResource mapped = IIDEProjectSettingsService.getMappedResource(
				new EclipseResource(resource).toReference(), new EclipseResource(project).toReference(),
				LegacyConversionUtils.toIdeProjectSettings(registry));
		if (mapped == null) {
			return null;
		}
		ICheckoutFactory checkoutFactory = EclipseServiceRegistry.getInstance().getService(ICheckoutFactory.class);
		String branch = CheckoutUtils.getPrimaryBranch(checkoutFactory, new EclipseResource(resource))
				.orElse(registry.getBranch());
		return new MappedResource(mapped.getUniformPath().toString(), registry.getMelnevoProject(), branch,
				registry.getMelnevoServer());
	}

	/**
	 * Returns the existing file of the given uniform path in the project of the given resource, or
	 * empty when no prefix mapping matches or the file does not exist.
	 */
	public static Optional<IFile> melnevoToLocalResourceInSameProjectAs(IResource resource, String uniformPath)
			throws ResourceMapperException {
		IProject project = resource.getProject();
		return toLocalFile(project, uniformPath, LegacyConversionUtils.toIdeProjectSettings(getMappedRegistry(project)));
	}

	/**
	 * Returns the existing file of the given uniform path in the first open project mapped to the
	 * Melnevo project, or null if there is none.
	 */
	public static IFile melnevoToLocalResource(String melnevoProject, String uniformPath)
			throws ResourceMapperException {
		if (melnevoProject == null) {
			throw new ResourceMapperException("No Melnevo project given for " + uniformPath);
		}
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			PrefixMappingRegistry registry = PrefixMappingRegistry.getInstance(project);
			if (project.isOpen() && melnevoProject.equals(registry.getMelnevoProject())) {
				Optional<IFile> file = toLocalFile(project, uniformPath,
						LegacyConversionUtils.toIdeProjectSettings(registry));
				if (file.isPresent()) {
					return file.get();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the mapping of the project.
	 *
	 * @throws ResourceMapperException if it names no Melnevo project or no configured server
	 */
	public static PrefixMappingRegistry getMappedRegistry(IProject project) throws ResourceMapperException {
		PrefixMappingRegistry registry = PrefixMappingRegistry.getInstance(project);
		if (registry.getMelnevoProject() == null
				|| MelnevoConnectionRegistry.getInstance().getServer(registry.getMelnevoServer()) == null) {
			throw new ResourceMapperException("Project '" + project.getName()
					+ "' is not mapped to a Melnevo project on a configured server.");
		}
		return registry;
	}

	private static Optional<IFile> toLocalFile(IProject project, String uniformPath, IDEProjectSettings settings) {
		ResourceReference reference = IIDEProjectSettingsService.resolveUniformPath(new EclipseProject(project),
				uniformPath, settings);
		if (reference == null) {
			return Optional.empty();
		}
		// A location may belong to several projects (nested or linked); only this project's file counts.
		for (IFile file : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(reference.toUri())) {
			if (file.getProject().equals(project) && file.exists()) {
				return Optional.of(file);
			}
		}
		return Optional.empty();
	}
}

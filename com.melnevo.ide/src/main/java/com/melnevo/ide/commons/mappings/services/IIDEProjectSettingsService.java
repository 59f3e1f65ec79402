package com.melnevo.ide.commons.mappings.services;

import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.MappedResource;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.PrefixMapping;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.ResourceReferenceUtils;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.util.UriPathUtils;

import java.net.URI;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Handles the storage of project mapping settings.
 */
public interface IIDEProjectSettingsService extends IPluginService {

    /** Returns the settings for the project given */
    IDEProjectSettings getSettings(IIDEProject project);

    /** Updates the settings for the project. */
    void updateSettings(IIDEProject project, IDEProjectSettings settings);

    /** Attempts to resolve the path in Melnevo to a local resource. */
    static ResourceReference resolveUniformPath(IIDEProject project, String uniformPath,
            IDEProjectSettings settings) {
        // Without mappings, no uniform path can be turned into a local file.
        if (!settings.hasMappings()) {
            return null;
        }

        PrefixMapping mapping = settings.findLocalPrefixMapping(uniformPath);

        if (mapping == null) {
            return null;
        }

        // The Melnevo prefix and the "/" after it are stripped and the local prefix is put in front.
        // With Melnevo prefix "repo/src", local prefix "src" and uniform path "repo/src/A.java", the
        // result is "src/A.java"; a path equal to the Melnevo prefix gives the local prefix.
        String relativePath = FileSystemUtils.concatenatePaths(mapping.getLocalPrefix(),
                StringUtils.stripPrefix(StringUtils.stripPrefix(uniformPath, mapping.getMelnevoPrefix()), "/"));
        // Converted to a relative URI path so it resolves against the project root URI, not as an
        // absolute location.
        String relativeUriPath = UriPathUtils.toRelativeUriPath(relativePath);
        URI resource = project.getRootDirectory().toReference().toUri().resolve(relativeUriPath);
        return ResourceReference.forFile(resource);
    }

    /** Returns a path in Melnevo for the given resource if possible, null otherwise. */
    static MappedResource getMappedResource(ResourceReference resourceInProject, ResourceReference project,
            IDEProjectSettings settings) {

        // If the resource is not located at or below the project, the mapping is invalid.
        if (!resourceInProject.isAtOrBelow(project)) {
            return null;
        }

        // The lookup key is the path relative to the project root, matching how local prefixes are
        // stored.
        String relativeFilePath = ResourceReferenceUtils.create(project, resourceInProject).toString();

        PrefixMapping mapping = settings.findMelnevoPrefixMapping(relativeFilePath);

        if (mapping == null) {
            return null;
        }

        // The Melnevo project comes from the settings and is null when none is set.
        return new MappedResource(settings.getMelnevoProject(), mapping.makeUniformPath(relativeFilePath));
    }

    /** Returns the {@link MappedResource} for the given resource. */
    MappedResource getMappedResource(IPhysicalResource resource);

}

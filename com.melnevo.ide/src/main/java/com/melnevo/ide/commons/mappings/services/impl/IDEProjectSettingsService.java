/*
 * Keeps one IDEProjectSettings per IDE project in memory, keyed by the project's root directory
 * path. Settings are loaded from the persistence service the first time a project is asked for,
 * and every update is written through to it. getMappedResource finds the resource's project, takes
 * its settings through the same cache and hands the work to the interface's static mapping lookup.
 */
package com.melnevo.ide.commons.mappings.services.impl;

import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.MappedResource;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.plugin.services.IPersistenceService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Caches the settings for the IDE projects in the current workspace.
 */
public class IDEProjectSettingsService implements IIDEProjectSettingsService {

    private final IPersistenceService persistanceManager;
    /**
     * Keyed by the root directory path, so two project objects with the same root share one
     * settings entry.
     */
    private final Map<String, IDEProjectSettings> settingsMap;

    private final IFindingsCacheService findingsCache;

    public IDEProjectSettingsService(IPersistenceService persistanceManager, IFindingsCacheService findingsCache) {
        this.persistanceManager = persistanceManager;
        this.findingsCache = findingsCache;
        this.settingsMap = new HashMap<>();
    }

    @Override
    public IDEProjectSettings getSettings(IIDEProject ideProject) {
        String ideProjectKey = ideProject.getRootDirectory().getPath();
        IDEProjectSettings settings = settingsMap.get(ideProjectKey);
        // Lazy loading
        if (settings == null) {
            settings = persistanceManager.loadSettings(ideProject);
            settingsMap.put(ideProjectKey, settings);
        }
        return settings;
    }

    @Override
    public void updateSettings(IIDEProject ideProject, IDEProjectSettings settings) {
        // The cache is updated before persisting so later getSettings calls return the new object,
        // and the findings cache is then invalidated so entries computed under the old settings
        // are dropped.
        settingsMap.put(ideProject.getRootDirectory().getPath(), settings);
        persistanceManager.persistSettings(ideProject, settings);
        findingsCache.invalidate();
    }

    @Override
    public MappedResource getMappedResource(IPhysicalResource resource) {
        Optional<IIDEProject> project = resource.getIDEProject();
        // A resource outside any IDE project has no settings to map it with, so null is returned.
        if (!project.isPresent()) {
            return null;
        }
        return IIDEProjectSettingsService.getMappedResource(resource.toReference(),
                project.get().getRootDirectory().toReference(), getSettings(project.get()));
    }
}

package com.melnevo.ide.commons.mappings;

import com.melnevo.ide.commons.model.PrefixMapping;
import com.melnevo.ide.commons.plugin.services.MelnevoPersistenceException;
import com.melnevo.ide.commons.plugin.util.PluginLogger;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Stores user-specific settings for a project */
public class IDEProjectSettings {

    private boolean melnevoEnabled = true;

    @Nullable
    private String melnevoServer;

    @Nullable
    private String melnevoProject;

    /**
     * Two indexes over the same mappings: one keyed by local prefix, one by Melnevo prefix.
     * Every write must update both so lookups work in either direction.
     */
    private final Map<String, PrefixMapping> melnevoToLocalMap = new HashMap<>();
    private final Map<String, PrefixMapping> localToMelnevoMap = new HashMap<>();

    public boolean isMelnevoEnabled() {
        return melnevoEnabled;
    }

    public void setMelnevoEnabled(boolean enabled) {
        this.melnevoEnabled = enabled;
    }

    public String getMelnevoServer() {
        return melnevoServer;
    }

    public void setMelnevoServer(String melnevoServer) {
        this.melnevoServer = melnevoServer;
    }

    public String getMelnevoProject() {
        // An empty project name is stored back as null, so isConfigured treats "" the same as an
        // unset project.
        if (melnevoProject != null && melnevoProject.isEmpty()) {
            melnevoProject = null;
        }
        return melnevoProject;
    }

    public void setMelnevoProject(String melnevoProject) {
        this.melnevoProject = melnevoProject;
    }

    public boolean hasMappings() {
        // Only the local-keyed map is checked. Both maps are always filled together.
        return !localToMelnevoMap.isEmpty();
    }

    public UnmodifiableList<PrefixMapping> getMappings() {
        // Sorted by local prefix so callers see a stable order, whatever the hash order of the
        // map.
        return new UnmodifiableList<>(
                CollectionUtils.sort(localToMelnevoMap.values(), Comparator.comparing(PrefixMapping::getLocalPrefix)));
    }

    /** Replaces the current list of mappings with the given list of mappings. */
    public void setMappings(Collection<PrefixMapping> mappings) {
        localToMelnevoMap.clear();
        melnevoToLocalMap.clear();

        for (PrefixMapping mapping : mappings) {
            localToMelnevoMap.put(mapping.getLocalPrefix(), mapping);
            melnevoToLocalMap.put(mapping.getMelnevoPrefix(), mapping);
        }
    }

    /** Adds the given mapping to the list of mappings. */
    public void addMapping(PrefixMapping mapping) {
        PrefixMapping existingMapping = localToMelnevoMap.get(mapping.getLocalPrefix());
        // An identical mapping is skipped with a warning. A different mapping with the same local
        // prefix replaces the old one in both maps.
        if (existingMapping != null && existingMapping.equals(mapping)) {
            PluginLogger.getLogger().warn("Mapping already exists: " + mapping);
            return;
        }
        if (existingMapping != null) {
            melnevoToLocalMap.remove(existingMapping.getMelnevoPrefix(), existingMapping);
        }
        localToMelnevoMap.put(mapping.getLocalPrefix(), mapping);
        melnevoToLocalMap.put(mapping.getMelnevoPrefix(), mapping);
    }

    /**
     * Attempts to find a prefix mapping that based on the relative location of a project with its root with respect to
     * melnevo.
     */
    public PrefixMapping findMelnevoPrefixMapping(String relativePath) {
        return findMapping(localToMelnevoMap, relativePath);
    }

    /**
     * Attempts to find a {@link PrefixMapping} that based on a path, relative to the root path of Melnevo.
     */
    public PrefixMapping findLocalPrefixMapping(String uniformPath) {
        return findMapping(melnevoToLocalMap, uniformPath);
    }

    private static PrefixMapping findMapping(Map<String, PrefixMapping> mapping, String relativePath) {
        if (mapping.isEmpty()) {
            return null;
        }

        // An exact match wins first. After that, segments are cut from the end, so the longest
        // mapped prefix wins. For "src/main/A.java" the keys tried are "src/main", then "src",
        // then "". An empty-prefix mapping therefore matches any path.
        if (mapping.containsKey(relativePath)) {
            return mapping.get(relativePath);
        }

        String path = relativePath;
        do {
            // remove one segment from the uniform path until we find a match (or the path is empty)
            path = UniformPathUtils.removeLastSegments(path, 1);
            if (mapping.containsKey(path)) {
                return mapping.get(path);
            }
        } while (!path.isEmpty());

        return null;
    }

    /** Returns true if the given settings is not <code>null</code> and Melnevo has been configured. */
    public static boolean isConfigured(IDEProjectSettings settings) {
        return settings != null && settings.getMelnevoServer() != null && settings.getMelnevoProject() != null;
    }

    public void loadMappingsFromXML(String xml) throws MelnevoPersistenceException {
        // Melnevo is disabled when no server is configured
        if (melnevoServer == null) {
            // This only switches Melnevo off. A configured server does not switch it back on
            // here.
            melnevoEnabled = false;
        }

        // A null XML gives an empty list, so any existing mappings are cleared.
        List<PrefixMapping> sortedMappingList = CollectionUtils.emptyList();

        if (xml != null) {
            try {
                sortedMappingList = PrefixMapping.deserialize(xml);
            } catch (IOException e) {
                throw new MelnevoPersistenceException("Could not load mappings. Store could be malformed", e);
            }
        }

        // Replaces both maps with the loaded mappings.
        setMappings(sortedMappingList);
    }

    @Override
    public String toString() {
        return "ProjectSettings{" + "melnevoEnabled=" + melnevoEnabled + ", melnevoServer=" + melnevoServer
                + ", melnevoProject=" + melnevoProject + ", melnevoToLocalMap="
                + melnevoToLocalMap + ", localToMelnevoMap=" + localToMelnevoMap + '}';
    }

}

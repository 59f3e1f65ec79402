package com.melnevo.ide.commons.findings.services;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IPluginService;

import java.util.List;

/**
 * Interface for a service, caching findings retrieved from Melnevo.
 */
public interface IFindingsCacheService extends IPluginService {

    /** Returns all cached findings for the given resource on the given commit. */
    ImmutableList<Finding> getFindings(String baseSymbolicCommit, ResourceReference resourceRef);

    /**
     * Removes the given finding (for the given commit and resource) from the cached findings, if it is present.
     */
    void removeFinding(String baseSymbolicCommit, ResourceReference resourceRef, Finding finding);

    /**
     * Updates the list of findings for the given resource and commit. Overrides any already present findings.
     */
    void updateFindings(String baseSymbolicCommit, ResourceReference resourceRef, List<Finding> findings);

    /**
     * Flushes the finding cache, removing all findings.
     */
    void invalidate();

    /**
     * Adds the given listener to the list of callbacks to notify on changes to the findings.
     */
    void addFindingsListener(IFindingsListener listener);

    /**
     * Removes the given listener from the list of listeners.
     */
    void removeFindingsListener(IFindingsListener listener);
}

/*
 * Keeps findings in memory per resource and commit, in a Guava cache whose capacity counts
 * findings rather than entries. updateFindings stores a copy and then notifies every registered
 * listener, and getFindings reads one entry. removeFinding rebuilds an entry without the given
 * finding by calling those two methods. Cache access is guarded by the cache's monitor, and
 * listener notification takes the listener set's monitor while that one is still held, so
 * listeners run under both locks.
 */
package com.melnevo.ide.commons.findings.services.impl;

import com.google.common.base.Predicates;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of the {@link IFindingsCacheService}, caching findings in memory.
 * <p>
 * The cache is bounded by the total number of cached findings.
 */
public class FindingsCacheService implements IFindingsCacheService {

    /** The maximum number of findings to be held in the cache. */
    private static final int MAX_CACHED_FINDINGS = 1000;

    /**
     * List of registered finding listeners, being notified about changes in the findings.
     */
    private final Set<IFindingsListener> findingsListeners = new HashSet<>();

    /**
     * Each entry weighs as many units as it has findings, so the 1000 limit is a total over all
     * entries. For example, storing 600 findings for one resource and 500 for another exceeds it,
     * and an entry is evicted.
     */
    private final Cache<VcsResourceReference, ImmutableList<Finding>> cache = CacheBuilder.newBuilder()
            .concurrencyLevel(1) // Avoids partitioning the capacity
            .weigher((VcsResourceReference reference, ImmutableList<Finding> findings) -> findings.size())
            .maximumWeight(MAX_CACHED_FINDINGS)
            .build();

    @Override
    public void updateFindings(String symbolicCommit, ResourceReference resource, List<Finding> findings) {
        synchronized (cache) {
            // The key pairs the resource with the commit, so the same resource on two commits is
            // cached as two entries.
            VcsResourceReference key = new VcsResourceReference(resource, symbolicCommit);
            cache.put(key, ImmutableList.copyOf(findings));
            updateFindingsInListeners(resource, findings);
        }
    }

    @Override
    public ImmutableList<Finding> getFindings(String symbolicCommit, ResourceReference resource) {
        synchronized (cache) {
            VcsResourceReference key = new VcsResourceReference(resource, symbolicCommit);
            // Returns null, not an empty list, when nothing is cached for the key or the entry was
            // evicted.
            return cache.getIfPresent(key);
        }
    }

    @Override
    public void removeFinding(String symbolicCommit, ResourceReference resource, Finding finding) {
        synchronized (cache) {
            // The nested calls re-enter the cache monitor this thread already holds, so the read,
            // filter and write happen as one step.
            ImmutableList<Finding> findings = getFindings(symbolicCommit, resource);
            if (findings == null) {
                return;
            }

            // All elements equal to finding are dropped, so a list [a, b, a] becomes [b];
            // listeners are notified only when something was removed.
            ImmutableList<Finding> updatedFindings = findings.stream().filter(Predicates.not(finding::equals))
                    .collect(ImmutableList.toImmutableList());
            if (findings.size() != updatedFindings.size()) {
                updateFindings(symbolicCommit, resource, updatedFindings);
            }
        }
    }

    @Override
    public void invalidate() {
        // Clears all entries without notifying listeners.
        cache.invalidateAll();
    }

    @Override
    public void addFindingsListener(IFindingsListener listener) {
        synchronized (findingsListeners) {
            findingsListeners.add(listener);
        }
    }

    @Override
    public void removeFindingsListener(IFindingsListener listener) {
        synchronized (findingsListeners) {
            findingsListeners.remove(listener);
        }
    }

    private void updateFindingsInListeners(ResourceReference resource, List<Finding> findings) {
        synchronized (findingsListeners) {
            for (IFindingsListener listener : findingsListeners) {
                listener.updateFindings(resource, findings);
            }
        }
    }
}

/*
 * Holds the latest finding updates for each target slot and tells registered listeners which slot
 * changed after every update or invalidation. Reads and writes lock the results map. Listeners run
 * on the caller's thread after the lock is released. Because the listener list is copy-on-write,
 * listeners may be added or removed while a notification is running.
 */
package com.melnevo.ide.commons.precommit.services.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.services.IPreCommitResultsStore;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Keeps pre-commit results in memory. */
public class PreCommitResultsStore implements IPreCommitResultsStore {

	/**
	 * Guarded by its own monitor. Each value is an immutable copy, so values handed out by
	 * getResults cannot change later.
	 */
	private final Map<TargetSlot, Collection<FindingUpdate>> results = new LinkedHashMap<>();

	private final List<Consumer<TargetSlot>> listeners = new CopyOnWriteArrayList<>();

	@Override
	public void invalidateResults(TargetSlot slot) {
		synchronized (results) {
			results.remove(slot);
		}
		// Listeners are notified even when the slot had no results to remove.
		listeners.forEach(listener -> listener.accept(slot));
	}

	@Override
	public void updateResults(TargetSlot slot, Collection<FindingUpdate> updates) {
		synchronized (results) {
			results.put(slot, ImmutableList.copyOf(updates));
		}
		listeners.forEach(listener -> listener.accept(slot));
	}

	@Override
	public Map<TargetSlot, Collection<FindingUpdate>> getResults() {
		synchronized (results) {
			// The copy is taken under the lock, so callers can iterate it without locking. It
			// keeps insertion order, and a slot that is updated again keeps its first position.
			return ImmutableMap.copyOf(results);
		}
	}

	@Override
	public void addListener(Consumer<TargetSlot> listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(Consumer<TargetSlot> listener) {
		listeners.remove(listener);
	}
}

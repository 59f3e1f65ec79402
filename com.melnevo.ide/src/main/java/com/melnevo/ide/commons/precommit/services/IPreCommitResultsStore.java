package com.melnevo.ide.commons.precommit.services;

import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;

import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

/** Holds the latest pre-commit results per {@link TargetSlot}. */
public interface IPreCommitResultsStore extends IPluginService {

	/** Drops the results of the slot while new ones are computed. */
	void invalidateResults(TargetSlot slot);

	/** Stores the new results of the slot. */
	void updateResults(TargetSlot slot, Collection<FindingUpdate> updates);

	/** Returns the current results of all slots that have valid ones. */
	Map<TargetSlot, Collection<FindingUpdate>> getResults();

	/** Adds a listener that is told the slot whenever its results are invalidated or updated. */
	void addListener(Consumer<TargetSlot> listener);

	/** Removes a listener. */
	void removeListener(Consumer<TargetSlot> listener);
}

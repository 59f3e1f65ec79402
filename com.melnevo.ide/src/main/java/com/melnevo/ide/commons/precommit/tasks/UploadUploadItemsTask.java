/*
 * Sends locally updated and deleted resources to the server as pre-commit data for the target's
 * base commit, then polls every five seconds until the server returns a finding delta. run first
 * invalidates the stored results for the target slot. It then stores either the converted finding
 * updates or an empty list if the task is interrupted or a service call fails. Updated resources
 * are sent with their full contents, removed ones by path only. Each finding in the delta is kept
 * only if its path matches an uploaded item, and is tagged by the delta list it came from.
 */
package com.melnevo.ide.commons.precommit.tasks;

import com.melnevo.ide.commons.client.ServiceCallUtils;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingUtils;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.precommit.UploadItem;
import com.melnevo.ide.commons.precommit.UploadTarget;
import com.melnevo.ide.commons.precommit.services.IPreCommitResultsStore;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Uploads updated and removed resources described by {@link UploadItem}s to Melnevo as pre-commit data, then
 * fetches the resulting finding delta and converts it to {@link FindingUpdate}s.
 */
public class UploadUploadItemsTask extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(UploadUploadItemsTask.class);

	private final UploadTarget target;
	private final Collection<UploadItem> items;

	private final IResourceResolutionService resourceResolutionService;
	private final IMelnevoServerManager serverManager;
	private final IMelnevoConnectorService connectorService;
	private final IPreCommitResultsStore preCommitResultsStore;
	private final INotificationService notificationService;

	/**
	 * The task is keyed by the target slot; in the label, MessageFormat index 1 is the project id
	 * and index 0 the server id, so it reads project @ server. All services are looked up once
	 * here from the registry, not each time run executes.
	 */
	public UploadUploadItemsTask(IServiceRegistry services, UploadTarget target, Collection<UploadItem> items) {
		super(target.getTargetSlot(),
				MessageFormat.format("Fetching pre-commit results for {1} @ {0}", target.getTargetSlot().getServerId(),
						target.getTargetSlot().getProjectId()), ETaskVisibility.OBVIOUS);
		this.target = target;
		this.items = items;

		this.resourceResolutionService = services.getService(IResourceResolutionService.class);
		this.serverManager = services.getService(IMelnevoServerManager.class);
		this.connectorService = services.getService(IMelnevoConnectorService.class);
		this.preCommitResultsStore = services.getService(IPreCommitResultsStore.class);
		this.notificationService = services.getService(INotificationService.class);
	}

	@Override
	protected void run() {
		LOGGER.traceEntry(null, target, items);
		TargetSlot targetSlot = target.getTargetSlot();
		try {
			// Old results for the slot are invalidated before the upload starts. Every exit below
			// except an unchecked exception then writes new results, either the fetched updates or
			// an empty list.
			preCommitResultsStore.invalidateResults(targetSlot);
			Collection<FindingUpdate> findingUpdates = uploadUploadItems(target, items);
			preCommitResultsStore.updateResults(targetSlot, findingUpdates);
			// The results popup appears only on success; a failed service call shows an error
			// dialog instead.
			notificationService.showPreCommitResultsAvailableInfo(targetSlot, findingUpdates);
		} catch (InterruptedException e) {
			LOGGER.catching(e);
			// If a task is interrupted while uploading pre-commit items, then resetting the results is all we can
			// do. We log the error and set the result to an empty collection.
			preCommitResultsStore.updateResults(targetSlot, Collections.emptyList());
		} catch (ServiceCallException e) {
			LOGGER.catching(e);
			// If pre-commit results could not be fetched, then this is also not an error we can recover from. So, log
			// it and display it to the user.
			preCommitResultsStore.updateResults(targetSlot, Collections.emptyList());
			notificationService.reportUserFriendlyError(e.getLocalizedMessage());
		} finally {
			LOGGER.traceExit();
		}
	}

	/**
	 * Resolves the server details once from the slot's server id and reuses them for both the
	 * upload and every poll, all against the same project and base commit. ServiceCallException
	 * and InterruptedException propagate to run, which turns both into empty results.
	 */
	private Collection<FindingUpdate> uploadUploadItems(UploadTarget target, Collection<UploadItem> items)
			throws ServiceCallException, InterruptedException {
		TargetSlot targetSlot = target.getTargetSlot();
		String projectId = targetSlot.getProjectId();
		NamedServerDetails serverDetails = serverManager.getServer(targetSlot.getServerId());
		CommitDescriptor baseCommit = target.getBaseCommit();
		LOGGER.debug("Uploading pre-commit changes to {} @ {} for {}", projectId, serverDetails, baseCommit);
		connectorService.uploadPreCommitData(serverDetails, projectId, baseCommit, computeUpdatedPaths(items),
				computeRemovedPaths(items));

		// The lambda returns an empty Optional while the server has no result yet; pollRepeatedly
		// calls it again after five seconds and yields the unwrapped delta once one is present.
		FindingDelta delta = ServiceCallUtils.pollRepeatedly(() -> {
			LOGGER.debug("Attempting to fetch pre-commit results from {} @ {} for {}", projectId, serverDetails,
					baseCommit);
			Optional<FindingDelta> result = connectorService.fetchPreCommitResult(serverDetails, projectId, baseCommit);
			if (result.isPresent()) {
				LOGGER.debug("Got pre-commit results");
			} else {
				LOGGER.debug("Got no pre-commit results yet; trying again in 5 seconds");
			}
			return result;
		}, 5L, TimeUnit.SECONDS);
		return convertToFindingUpdates(delta);
	}

	/**
	 * Added findings become ADDED updates, findings in changed code become MISSED, and removed
	 * findings become REMOVED. The union is a set, so equal updates from different lists collapse
	 * into one, as decided by FindingUpdate's equality.
	 */
	private Collection<FindingUpdate> convertToFindingUpdates(FindingDelta delta) {
		Collection<FindingUpdate> addedFindingsInUpload = extractFindingUpdates(FindingUpdate.EType.ADDED,
				delta.getAddedFindings());
		Collection<FindingUpdate> findingsInChangedCodeInUpload = extractFindingUpdates(
				FindingUpdate.EType.MISSED, delta.getFindingsInChangedCode());
		Collection<FindingUpdate> removedFindingsInUpload = extractFindingUpdates(FindingUpdate.EType.REMOVED,
				delta.getRemovedFindings());
		return CollectionUtils.unionSet(addedFindingsInUpload, findingsInChangedCodeInUpload,
				removedFindingsInUpload);
	}

	/**
	 * Maps each updated item's remote uniform path to its current local contents. An item whose
	 * contents cannot be read is left out of the upload with no log entry. If two items share a
	 * remote path, the one iterated last wins.
	 */
	private Map<UniformPath, String> computeUpdatedPaths(Collection<UploadItem> uploadItems) {
		Map<UniformPath, String> updatedUniformPaths = new HashMap<>();
		for (UploadItem uploadItem : CollectionUtils.filter(uploadItems, UploadItem::isUpdated)) {
			UniformPath uniformPath = uploadItem.getRemoteResource().getUniformPath();
			Optional<String> contents = resourceResolutionService.readContents(uploadItem.getResource());
			if (contents.isPresent()) {
				updatedUniformPaths.put(uniformPath, contents.get());
			}
		}
		return updatedUniformPaths;
	}

	/**
	 * Removed items are sent by remote path only and no contents are read, which is why this
	 * method needs no instance state and is static.
	 */
	private static Set<UniformPath> computeRemovedPaths(Collection<UploadItem> uploadItems) {
		Set<UniformPath> removedUniformPaths = new HashSet<>();
		for (UploadItem uploadItem : CollectionUtils.filter(uploadItems, UploadItem::isRemoved)) {
			UniformPath uniformPath = uploadItem.getRemoteResource().getUniformPath();
			removedUniformPaths.add(uniformPath);
		}
		return removedUniformPaths;
	}

	/**
	 * Builds one update of the given type for each tracked finding that extractFinding can
	 * resolve. Findings outside the upload, or ones that fail conversion, are dropped, so the
	 * result can be shorter than the input; an empty input gives an empty list.
	 */
	private Collection<FindingUpdate> extractFindingUpdates(FindingUpdate.EType change,
															Collection<TrackedFinding> trackedFindings) {
		Collection<FindingUpdate> findingUpdatesInUpload = new ArrayList<>();
		for (TrackedFinding trackedFinding : trackedFindings) {
			Optional<Finding> extractedFinding = extractFinding(trackedFinding);
			if (extractedFinding.isPresent()) {
				findingUpdatesInUpload.add(new FindingUpdate(change, extractedFinding.get()));
			}
		}
		return findingUpdatesInUpload;
	}

	private Optional<Finding> extractFinding(TrackedFinding trackedFinding) {
		// The finding's location path is converted into the uniform path type the upload items
		// use, so the equality check below compares like with like.
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(trackedFinding.getLocation().getUniformPath());
		Optional<UploadItem> matchedUploadItem = items.stream()
				.filter(item -> item.getRemoteResource().getUniformPath().equals(uniformPath)).findAny();
		if (!matchedUploadItem.isPresent()) {
			// Findings on paths that are not part of this upload are ignored.
			return Optional.empty();
		}
		Optional<Finding> finding = FindingUtils.extractFinding(trackedFinding, target.getBaseCommit().getBranchName(),
				matchedUploadItem.get().getResource(), matchedUploadItem.get().getRemoteResource());
		if (!finding.isPresent()) {
			// A failed conversion is only logged at warn level; the finding is then skipped by the
			// caller.
			LOGGER.warn("Could not extract finding from DTO: {}", trackedFinding);
		}
		return finding;
	}

}

/*
 * Runs each Melnevo service request through call(), which broadcasts the server state the request
 * shows and then returns its result or rethrows its exception. Null results stand for a 404 from
 * the server. Depending on the method, a null result becomes an exception, a default value or an
 * empty result. The upload and the fetch of pre-commit data build the same URL from server,
 * project and base commit. A result can therefore only be fetched with the same base commit that
 * was used for the upload.
 */
package com.melnevo.ide.commons.client.services.impl;

import com.melnevo.ide.commons.client.ServiceCallUtils.IServiceCall;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.mappings.MappedResource;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.IdeServiceClient;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Calls the Melnevo services through {@link IdeServiceClient} and {@link ServiceClientUtils}, and
 * broadcasts the server state that each call shows.
 */
public class MelnevoConnectorService implements IMelnevoConnectorService {

	/** Project service that takes pre-commit uploads (POST) and gives their result (GET). */
	private static final String PRE_COMMIT_SERVICE = "pre-commit";

	private final IServerStateBroadcastService broadcastService;
	private final INotificationService notificationService;
	/**
	 * One client instance serves all requests of this service; the two pre-commit methods do not
	 * use it and go through ServiceClientUtils directly.
	 */
	private final IdeServiceClient client = new IdeServiceClient();

	/** Constructor. */
	public MelnevoConnectorService(IServerStateBroadcastService broadcastService,
			INotificationService notificationService) {
		this.broadcastService = broadcastService;
		this.notificationService = notificationService;
	}

	/** {@inheritDoc} */
	@Override
	public String addFindingBlacklistInfo(NamedServerDetails server, String project, String branch,
			FindingBlacklistInfo blacklistInfo) throws ServiceCallException {
		return call(server, () -> client.addFindingBlacklistInfo(project, blacklistInfo, branch, server));
	}

	/** {@inheritDoc} */
	@Override
	public String getValidatedBranch(NamedServerDetails server, String project, String branch)
			throws ServiceCallException {
		// call() has already broadcast REACHABLE even when the result is null, so the missing
		// project below does not change the broadcast state.
		BranchesInfo branches = call(server, () -> client.getBranches(project, server));
		if (branches == null) {
			throw new ServiceCallException("Project " + project + " not found on " + server.getSymbolicName(),
					HttpStatus.SC_NOT_FOUND, null);
		}
		// A null or unknown branch falls back to the default, e.g. branch "feature" with branches
		// {"main"} returns the default branch name and logs an info message.
		if (branch != null && branches.getBranchNames().contains(branch)) {
			return branch;
		}
		notificationService.info("Branch " + branch + " not in project " + project + ", using default branch "
				+ branches.getDefaultBranchName());
		return branches.getDefaultBranchName();
	}

	/** {@inheritDoc} */
	@Override
	public List<TrackedFinding> getFindings(NamedServerDetails server, MappedResource resource, String branch,
			boolean recursive) throws ServiceCallException {
		String path = resource.getUniformPath().toString();
		String project = resource.getProjectName();
		// With no branch, no commit descriptor is passed to the client at all.
		CommitDescriptor commit = branch == null ? null : CommitDescriptor.latestOnBranch(branch);
		List<TrackedFinding> findings = call(server,
				() -> recursive ? client.getFindingsRecursive(path, project, null, false, server, commit, false)
						: client.getFindings(path, project, null, commit, false, server));
		if (findings == null) {
			// 404: the server does not know the path (e.g. a new file), so it has no findings
			notificationService.info("Server " + server.getSymbolicName() + " knows no " + resource);
			// A fresh ArrayList is returned, so callers may add to the result without touching
			// shared state.
			return new ArrayList<>();
		}
		return findings;
	}

	/** {@inheritDoc} */
	@Override
	public Optional<FindingDelta> fetchPreCommitResult(NamedServerDetails server, String project,
			CommitDescriptor baseCommit) throws ServiceCallException {
		// The server answers 204 (null) while the result is not ready.
		HttpGet get = new HttpGet(preCommitUrl(server, project, baseCommit));
		// Optional.ofNullable turns the not-ready null into an empty Optional, so empty means
		// "poll again later", not a failure.
		return Optional.ofNullable(call(server, () -> ServiceClientUtils.performCall(FindingDelta.class, server, get)));
	}

	/** {@inheritDoc} */
	@Override
	public void uploadPreCommitData(NamedServerDetails server, String project, CommitDescriptor baseCommit,
			Map<UniformPath, String> updatedFiles, Set<UniformPath> removedFiles) throws ServiceCallException {
		// One XML map from uniform path to new content; null content marks a removed file.
		HashMap<String, String> contents = new HashMap<>();
		updatedFiles.forEach((path, content) -> contents.put(path.toString(), content));
		// Removed files are added after updated ones, so a path given in both maps ends with null
		// content and is uploaded as removed.
		removedFiles.forEach(path -> contents.put(path.toString(), null));
		String url = preCommitUrl(server, project, baseCommit);
		String reply = call(server,
				() -> ServiceClientUtils.performCall(String.class, server, ServiceClientUtils.createPost(url, contents)));
		// The upload's reply text is not used further; only a null reply matters, and it is
		// reported as a missing project.
		if (reply == null) {
			throw new ServiceCallException("Project " + project + " not found on " + server.getSymbolicName(),
					HttpStatus.SC_NOT_FOUND, null);
		}
	}

	private static String preCommitUrl(NamedServerDetails server, String project, CommitDescriptor baseCommit) {
		// The URL is the project's pre-commit service URL plus the option t set to the base commit
		// in service-call format.
		return ServiceClientUtils.getServiceUrl(server, project, PRE_COMMIT_SERVICE)
				+ ServiceClientUtils.createOptionString("t", baseCommit.toServiceCallFormat());
	}

	/** Performs the call and broadcasts the server state it shows. */
	private <T> T call(NamedServerDetails server, IServiceCall<T> call) throws ServiceCallException {
		try {
			T result = call.call();
			// The state is broadcast only after the request returned without an exception.
			broadcastService.updateServerState(server, EMelnevoServerState.REACHABLE);
			return result;
		} catch (ServiceCallException e) {
			// Other error statuses come from a reachable server and leave the state as it is.
			if (e.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
				broadcastService.updateServerState(server, EMelnevoServerState.NOT_AUTHENTICATED);
			} else if (e.getStatusCode() < 0) {
				// Status codes below zero are not HTTP statuses and are broadcast as UNREACHABLE.
				broadcastService.updateServerState(server, EMelnevoServerState.UNREACHABLE);
			}
			// The exception is rethrown after the broadcast, so callers still see the failure.
			throw e;
		}
	}
}

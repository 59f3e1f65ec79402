package com.melnevo.ide.commons.client.services;

import com.melnevo.ide.commons.mappings.MappedResource;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.servers.NamedServerDetails;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** IDE-independent access to the services of a Melnevo server. */
public interface IMelnevoConnectorService extends IPluginService {

	/** Blacklists a finding on the given branch; returns the server's reply, "success" if it worked. */
	String addFindingBlacklistInfo(NamedServerDetails server, String project, String branch,
			FindingBlacklistInfo blacklistInfo) throws ServiceCallException;

	/** Returns the branch if the project has it, else the project's default branch. */
	String getValidatedBranch(NamedServerDetails server, String project, String branch)
			throws ServiceCallException;

	/** Returns the findings of the resource on the branch, with those of all files below it if recursive. */
	List<TrackedFinding> getFindings(NamedServerDetails server, MappedResource resource, String branch,
			boolean recursive) throws ServiceCallException;

	/** Returns the result of the last pre-commit upload to the base commit, empty while it is not ready. */
	Optional<FindingDelta> fetchPreCommitResult(NamedServerDetails server, String project,
			CommitDescriptor baseCommit) throws ServiceCallException;

	/** Uploads changed files (path to new content) and removed files as pre-commit data on the base commit. */
	void uploadPreCommitData(NamedServerDetails server, String project, CommitDescriptor baseCommit,
			Map<UniformPath, String> updatedFiles, Set<UniformPath> removedFiles) throws ServiceCallException;
}

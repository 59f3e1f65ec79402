package com.melnevo.ide.client;

import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.eclipse.IUiPreferences;
import com.melnevo.ide.findings.view.FindingsMarkerView;
import com.melnevo.ide.prefs.BaselineConfiguration;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.IIdeServiceClient;
import org.solmerio.engine.service.shared.client.IdeServiceClient;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;

/**
 * Service client used by the Melnevo plugin. Wraps the common
 * {@link IdeServiceClient} in order to add plugin specific checks and boundaries.
 *
 */
public class EclipseServiceClient {

	private EclipseServiceClient() {
		// not instantiable
	}

	/** Creates a new service client. */
	public static IIdeServiceClient createServiceClient() {
		return new IdeServiceClient();
	}

	/**
	 * Converts the {@link IResource} to {@link MappedResource} and delegates the error
	 * handling to the calling method. The main purpose is to abstract away the mapping and
	 * checking the server status.
	 *
	 * @return null if no Melnevo-based resource was found for the given path !
	 */
	public static Pair<String, List<TrackedFinding>> getFindings(IResource resource) throws ServiceCallException {
		// A null mapping has already been reported to the user in the findings view, or the mapper
		// found no match, so callers only need to check for null.
		MappedResource mappedResource = tryToMapResourceForEnabledServer(resource);
		if (mappedResource == null) {
			return null;
		}

		// The branch returned is the one resolved during mapping (pre-commit or server default),
		// which may differ from the locally detected branch.
		return new Pair<>(mappedResource.getBranch(), getFindingsForMappedResource(resource, mappedResource));
	}

	private static List<TrackedFinding> getFindingsForMappedResource(IResource resource,
			MappedResource mappedResource) throws ServiceCallException {
		BaselineConfiguration baseline = BaselineConfiguration.getForProject(mappedResource.getProjectName());
		CommitDescriptor commit = CommitDescriptor.latestOnBranch(mappedResource.getBranch());
		NamedServerDetails serverDetails = mappedResource.getServerDetails();

		IIdeServiceClient client = createServiceClient();
		try {
			List<TrackedFinding> result = null;
			// Containers use the recursive query so that findings for every contained file are
			// returned; plain files use the single-path query.
			if (resource instanceof IContainer) {
				result = client.getFindingsRecursive(mappedResource.getUniformPath(), mappedResource.getProjectName(),
						baseline.getBaselineName(), baseline.isIncludeChangedCodeFindings(), serverDetails,
						commit, false);
			} else {
				result = client.getFindings(mappedResource.getUniformPath(), mappedResource.getProjectName(),
						baseline.getBaselineName(), commit,
						baseline.isIncludeChangedCodeFindings(), serverDetails);
			}

			// The server status is set to reachable only after a successful call. On failure it is
			// set to unreachable and the exception is rethrown so the caller still handles it.
			MelnevoServerStatus.getInstance().setStatusAndKeepApiVersion(serverDetails.getSymbolicName(),
					EMelnevoServerStatus.REACHABLE);
			return result;
		} catch (ServiceCallException e) {
			MelnevoServerStatus.getInstance().setStatusAndKeepApiVersion(serverDetails.getSymbolicName(),
					EMelnevoServerStatus.UNREACHABLE);

			throw e;
		}
	}

	/**
	 * Converts the {@link IResource} to {@link MappedResource} and delegates the error
	 * handling to the calling method. The main purpose is to abstract away the mapping and
	 * checking the server status.
	 *
	 * @return null if no Melnevo-based resource was found for the given path.
	 */
	public static String getSourceCode(IResource resource) throws ServiceCallException {
		return getSourceCode(resource, null, null);
	}

	/**
	 * Converts the {@link IResource} to {@link MappedResource} and delegates the error
	 * handling to the calling method. The main purpose is to abstract away the mapping and
	 * checking the server status.
	 * 
	 * @return null if no Melnevo-based resource was found for the given path !
	 */
	private static String getSourceCode(IResource resource, MappedResource mappedResource,
			CommitDescriptor commitDescriptor) throws ServiceCallException {
		// Both public overloads pass null here, so mapping, including the enabled and disabled
		// checks, always happens in this method.
		if (mappedResource == null) {
			mappedResource = tryToMapResourceForEnabledServer(resource);
			if (mappedResource == null) {
				return null;
			}
		}

		CommitDescriptor commit = commitDescriptor;
		// A null commit means the latest commit on the resolved branch.
		if (commit == null) {
			commit = CommitDescriptor.latestOnBranch(mappedResource.getBranch());
		}

		NamedServerDetails serverDetails = mappedResource.getServerDetails();
		String result = createServiceClient().getSourceCode(commit,
				mappedResource.getUniformPath(), mappedResource.getProjectName(), serverDetails);

		// Only success updates the status here. A ServiceCallException propagates without changing
		// it.
		MelnevoServerStatus.getInstance().setStatusAndKeepApiVersion(serverDetails.getSymbolicName(),
				EMelnevoServerStatus.REACHABLE);

		return result;
	}

	/**
	 * Loads the source code at the given commit for the given resource.
	 */
	public static String getSourceCode(CommitDescriptor commitDescriptor, IResource resource)
			throws ServiceCallException {
		return getSourceCode(resource, null, commitDescriptor);
	}

	/**
	 * Returns the verbose coverage for the given file.
	 *
	 * @param resource
	 *            resource to get coverage information about
	 */
	public static LineCoverageInfo getTestCoverage(IResource resource) throws ServiceCallException {
		Logger logger = LogManager.getLogger("com.melnevo.ide.testcoverage");
		logger.traceEntry(null, resource);

		MappedResource mappedResource = tryToMapResourceForEnabledServer(resource);
		if (mappedResource == null) {
			// traceExit returns its argument, so the value is logged and returned in one step.
			return logger.traceExit((LineCoverageInfo) null);
		}

		ListMap<String, String> options = new ListMap<>();
		CommitDescriptor commitDescriptor = CommitDescriptor.latestOnBranch(mappedResource.getBranch());
		// The commit is sent as query option "t" in the service call format.
		options.add("t", commitDescriptor.toServiceCallFormat());
		logger.trace("{} {}", mappedResource, commitDescriptor);

		LineCoverageInfo result = ServiceClientUtils.uniformPathGetCall("test-coverage",
				LineCoverageInfo.class, mappedResource.getUniformPath(), mappedResource.getProjectName(),
				mappedResource.getServerDetails(), options);
		return logger.traceExit(result);
	}

	/**
	 * Returns null when the resource cannot be mapped, its server is disabled or temporarily
	 * disabled; all but a null mapping show a message. May call the server to resolve the branch,
	 * which is why ServiceCallException can escape.
	 */
	private static MappedResource tryToMapResourceForEnabledServer(IResource resource) throws ServiceCallException {
		MappedResource mappedResource;
		try {
			mappedResource = ResourceMapper.localToMelnevoResource(resource);
		} catch (ResourceMapperException e) {
			FindingsMarkerView.displayNoMatchingFound(e.getMessage(), resource);
			return null;
		}

		if (mappedResource == null) {
			return null;
		}

		if (!mappedResource.getServerDetails().isEnabled()) {
			FindingsMarkerView.displayErrorMessage(
					"Server '" + mappedResource.getServerDetails().getSymbolicName() + "' is disabled!");
			return null;
		}

		String symbolicServerName = mappedResource.getServerDetails().getSymbolicName();
		if (MelnevoServerStatus.getInstance().isTemporarilyDisabled(symbolicServerName)) {
			FindingsMarkerView.displayTemporarilyDisabledMessage(symbolicServerName);
			return null;
		}

		IUiPreferences prefs = IUiPreferences.getInstance();

		if (prefs.isFetchPreCommitResults()) {
			// The pre-commit preference overrides any branch, including a non-empty one detected
			// locally.
			mappedResource.setBranch(mappedResource.getServerDetails().getPreCommitBranch());
		} else if (StringUtils.isEmpty(mappedResource.getBranch())) {
			NamedServerDetails serverDetails = mappedResource.getServerDetails();
			// The server is queried only when no branch was detected, and the returned default
			// branch replaces the empty value.
			BranchesInfo branchesInfo = createServiceClient().getBranches(mappedResource.getProjectName(),
					serverDetails);

			mappedResource.setBranch(branchesInfo.getDefaultBranchName());
		}

		return mappedResource;
	}

}

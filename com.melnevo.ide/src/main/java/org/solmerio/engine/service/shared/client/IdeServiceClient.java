package org.solmerio.engine.service.shared.client;

import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpStatus;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.ServiceApiInfo;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * The Melnevo service client of the IDE. Services: global {@code api-info} and {@code projects};
 * per project ({@code <url>/p/<project>/<service>/<uniform path>}) {@code branches},
 * {@code findings}, {@code source-code}, {@code test-coverage}, {@code finding-blacklist/<id>} and
 * {@code pre-commit}. The commit is given by option {@code t}.
 */
public class IdeServiceClient implements IIdeServiceClient {

	/** Global service giving the {@link ServiceApiInfo}. */
	private static final String API_INFO_SERVICE = "api-info";

	/** Global service giving the names of the projects. */
	private static final String PROJECTS_SERVICE = "projects";

	/** Returns whether a Melnevo server answers at the URL (also if the credentials are wrong). */
	public static boolean canConnect(ServerDetails serverDetails) {
		try {
			return ServiceClientUtils.executeGetCallOnGlobalService(String.class, serverDetails,
					API_INFO_SERVICE) != null;
		} catch (ServiceCallException e) {
			return e.getStatusCode() == HttpStatus.SC_UNAUTHORIZED;
		}
	}

	/** Returns the names of the projects the user may access. */
	public String[] getProjectList(ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientUtils.executeGetCallOnGlobalService(String[].class, serverDetails, PROJECTS_SERVICE);
	}

	/** Returns the API version of the server. */
	public ServiceApiInfo getServiceAPIInfo(ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientUtils.executeGetCallOnGlobalService(ServiceApiInfo.class, serverDetails, API_INFO_SERVICE);
	}

	/** {@inheritDoc} */
	@Override
	public String getSourceCode(CommitDescriptor commit, String uniformPath, String projectName,
			ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("source-code", String.class, uniformPath, projectName,
				serverDetails, ServiceClientUtils.createCommitDescriptorOption(commit));
	}

	/** {@inheritDoc} */
	@Override
	public List<TrackedFinding> getFindings(String uniformPath, String projectName, String baseline,
			CommitDescriptor commit, boolean includeChangedCode, ServerDetails serverDetails)
			throws ServiceCallException {
		return callFindings(uniformPath, projectName, serverDetails,
				findingsOptions(commit, baseline, includeChangedCode, false, false));
	}

	/** {@inheritDoc} */
	@Override
	public List<TrackedFinding> getFindingsRecursive(String uniformPath, String projectName, String baseline,
			boolean includeChangedCode, ServerDetails serverDetails, CommitDescriptor commit,
			boolean includeBlacklisted) throws ServiceCallException {
		return callFindings(uniformPath, projectName, serverDetails,
				findingsOptions(commit, baseline, includeChangedCode, true, includeBlacklisted));
	}

	/** {@inheritDoc} */
	@Override
	public BranchesInfo getBranches(String projectName, ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientUtils.simpleGetCall("branches", BranchesInfo.class, projectName, serverDetails);
	}

	/** {@inheritDoc} */
	@Override
	public String addFindingBlacklistInfo(String projectName, FindingBlacklistInfo blacklistInfo, String branch,
			ServerDetails serverDetails) throws ServiceCallException {
		// The info goes as JSON in the body of a PUT to finding-blacklist/<finding id>.
		return ServiceClientUtils.uniformPathPutCall("finding-blacklist", String.class, blacklistInfo.getFindingId(),
				projectName, serverDetails, blacklistInfo,
				ServiceClientUtils.createCommitDescriptorOption(branch == null ? null : CommitDescriptor.latestOnBranch(branch)));
	}

	private static List<TrackedFinding> callFindings(String uniformPath, String projectName,
			ServerDetails serverDetails, ListMap<String, String> options) throws ServiceCallException {
		TrackedFinding[] findings = ServiceClientUtils.uniformPathGetCall("findings", TrackedFinding[].class,
				uniformPath, projectName, serverDetails, options);
		if (findings == null) {
			return null;
		}
		return Arrays.asList(findings);
	}

	/** Options of the findings service; flags are only sent when set. */
	private static ListMap<String, String> findingsOptions(CommitDescriptor commit, String baseline,
			boolean includeChangedCode, boolean recursive, boolean includeBlacklisted) {
		ListMap<String, String> options = new ListMap<>();
		if (commit != null) {
			options.add("t", commit.toServiceCallFormat());
		}
		if (baseline != null && !baseline.isEmpty()) {
			options.add("baseline", baseline);
		}
		if (includeChangedCode) {
			options.add("include-changed-code", "true");
		}
		if (recursive) {
			options.add("recursive", "true");
		}
		if (includeBlacklisted) {
			options.add("blacklisted", "true");
		}
		return options;
	}
}

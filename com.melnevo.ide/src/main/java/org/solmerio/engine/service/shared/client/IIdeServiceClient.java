package org.solmerio.engine.service.shared.client;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/** Client of the Melnevo services that the IDE uses. Results are null when the server has none (404). */
public interface IIdeServiceClient {

	/** Returns the source code of the file at the given commit. */
	String getSourceCode(CommitDescriptor commit, String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException;

	/**
	 * Returns the findings of the file at the given commit; with a baseline (may be null) only the
	 * findings new since it, and with includeChangedCode also those in code changed since it.
	 */
	List<TrackedFinding> getFindings(String uniformPath, String projectName, String baseline, CommitDescriptor commit,
			boolean includeChangedCode, ServerDetails serverDetails) throws ServiceCallException;

	/** Like {@link #getFindings}, for all files below the given path; may include blacklisted findings. */
	List<TrackedFinding> getFindingsRecursive(String uniformPath, String projectName, String baseline,
			boolean includeChangedCode, ServerDetails serverDetails, CommitDescriptor commit,
			boolean includeBlacklisted) throws ServiceCallException;

	/** Returns the branches of the project. */
	BranchesInfo getBranches(String projectName, ServerDetails serverDetails) throws ServiceCallException;

	/** Blacklists a finding on the given branch; returns the server's reply ("success"). */
	String addFindingBlacklistInfo(String projectName, FindingBlacklistInfo blacklistInfo, String branch,
			ServerDetails serverDetails) throws ServiceCallException;
}

/*
 * Sends a single finding-blacklist entry to the server as a background job. The constructor builds
 * the entry right away, stamped with the current time and the server details' username. Later, run
 * passes the entry, project name, branch and server details to a newly created service client.
 */
package com.melnevo.ide.findings;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.client.EclipseServiceClient;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.client.ServerDetailsJobBase;

import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.ide.commons.ui.logging.LoggingUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Job that blacklist a finding in Melnevo
 */
public class BlacklistingJob extends ServerDetailsJobBase {

	/** The melnevo project where the blacklisting is added */
	private final String projectName;
	/** The details of the blacklist */
	private final FindingBlacklistInfo blacklistInfo;
    private String branch;

	/**
	 * Constructor
	 */
	public BlacklistingJob(String findingId, String rationale, String title, EFindingBlacklistType type,
                           NamedServerDetails serverDetails, String projectName, String branch) {
		super(title, serverDetails);

		// The timestamp is taken when the job is constructed, not when it runs, so a delayed
		// schedule still records the creation time.
		this.blacklistInfo = new FindingBlacklistInfo(findingId, System.currentTimeMillis(),
				serverDetails.getUsername(), rationale, type);
		this.projectName = projectName;
        this.branch = branch;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			EclipseServiceClient.createServiceClient().addFindingBlacklistInfo(projectName, blacklistInfo,
                    branch, serverDetails);
		} catch (ServiceCallException e) {
			// A failed service call is logged and also returned as an ERROR status carrying the
			// exception message.
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
			return new Status(IStatus.ERROR, "com.melnevo.ide", e.getMessage());
		}
		return Status.OK_STATUS;
	}
}

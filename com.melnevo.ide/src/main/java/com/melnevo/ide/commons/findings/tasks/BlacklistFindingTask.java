/*
 * Sends a blacklist entry for one finding to the server that its remote resource names, on the
 * finding's base branch. If the reply is "success", it also drops that finding from the local
 * findings cache. The constructor gets the four services from the registry and rejects findings
 * without a base branch, because run() reads that branch with an unchecked get(). An unknown
 * server ends the run with a warning. A failed service call is reported as an error notification.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;

import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/**
 * Adds a finding to the blacklist.
 */
public class BlacklistFindingTask extends TaskBase {

	private final Finding finding;
	private final String rationale;
	private final EFindingBlacklistType type;

	private final INotificationService notificationService;
	private final IMelnevoConnectorService connectorService;
	private final IFindingsCacheService findingsCache;
	private final IMelnevoServerManager serverManager;

	public BlacklistFindingTask(IServiceRegistry serviceRegistry, Finding finding, String rationale,
								EFindingBlacklistType type) {
		super(finding, "Blacklisting finding");

		// run() calls get() on this Optional without checking it, so without this guard a finding
		// lacking a base branch would fail later with NoSuchElementException rather than here.
		if (!finding.getBaseBranch().isPresent()) {
			throw new IllegalArgumentException("Findings need a base branch to be blacklisted!");
		}

		this.finding = finding;
		this.rationale = rationale;
		this.type = type;

		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		this.findingsCache = serviceRegistry.getService(IFindingsCacheService.class);
		this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
	}

	@Override
	protected void run() {
		try {
			RemoteResourceReference remoteResource = finding.getRemoteResource();
			String findingId = finding.getId();
			String serverName = remoteResource.getServerId();
			String branchName = finding.getBaseBranch().get();
			// The server is looked up by the server id stored in the finding's remote resource,
			// not by the project's settings.
			NamedServerDetails serverDetails = serverManager.getServer(serverName);
			if (serverDetails == null) {
				notificationService.warn("Server " + serverName + " not found in registry");
				return;
			}

			// The entry is stamped with the current time in milliseconds and with the username
			// from the server details. The rationale and type are passed through as given.
			FindingBlacklistInfo blacklistInfo = new FindingBlacklistInfo(findingId, System.currentTimeMillis(),
					serverDetails.getUsername(), rationale, type);

			String result = connectorService.addFindingBlacklistInfo(serverDetails,
					remoteResource.getMelnevoProject(), branchName, blacklistInfo);

			// The cached finding is removed only when the reply is exactly "success". Any other
			// reply, or none (null: the server does not know the finding), leaves the cache unchanged and
			// shows no message.
			if ("success".equals(result)) {
				// Removal uses the same base branch that the blacklist call used, together with
				// the finding's local resource.
				findingsCache.removeFinding(branchName, finding.getLocalResource(), finding);
			}

		} catch (ServiceCallException e) {
			// Only service call failures are caught here, and on them the cache is left untouched.
			notificationService.error(e.getMessage(), e);
		}
	}
}

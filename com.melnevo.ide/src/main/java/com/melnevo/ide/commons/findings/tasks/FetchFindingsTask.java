/*
 * Loads the findings for one IDE project resource and stores them in the findings cache through
 * updateFindings. They come from that cache, or from the Melnevo server when the cache holds none
 * or cannot be used. run() must go in a fixed order. It loads the project settings, then finds the
 * server mapping. Next it checks the connection, which sets serverDetails, and then the branch,
 * which uses serverDetails and sets baseBranch and branchName. Only then can it load findings,
 * since the loading methods read all of these fields. Cancellation and failed checks reach the
 * error callback with null, and service call failures reach it with the exception.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingUtils;
import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.MappedResource;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.mappings.util.ValidationUtils;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskErrorCallback;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.vcs.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Loads the findings for one resource of an IDE project, either from the findings cache or from
 * the mapped Melnevo server, and stores them in the cache.
 */
public class FetchFindingsTask extends TaskBase {

	private final static Logger LOGGER = LogManager.getLogger(FetchFindingsTask.class);

	protected final IPhysicalResource resource;
	private final boolean forceFetch;
	private final boolean usePreCommitBranch;

	private final IServiceRegistry serviceRegistry;
	private final INotificationService notificationService;
	private final IMelnevoServerManager serverManager;
	private final IMelnevoConnectorService connectorService;
	private final IServerStateBroadcastService broadcastService;
	private final ICheckoutFactory checkoutFactory;
	private final IIDEProjectSettingsService settingsManager;
	private final IFindingsCacheService findingsCacheService;

	/**
	 * Per-run state. run() and the validation methods fill these fields, and they are not final.
	 */
	private IDEProjectSettings settings;
	private NamedServerDetails serverDetails;
	private String branchName;
	private String baseBranch;
	/**
	 * Receives null for cancellation or failed validation, and the ServiceCallException when
	 * loading from the server fails.
	 */
	private final ITaskErrorCallback findingsErrorTaskCallback;


	public FetchFindingsTask(IServiceRegistry serviceRegistry, IPhysicalResource resource, boolean forceFetch,
							 boolean usePreCommitBranch) {
		// The default callback ignores every error.
		this(serviceRegistry, resource,forceFetch,usePreCommitBranch, error -> {});
	}

	public FetchFindingsTask(IServiceRegistry serviceRegistry, IPhysicalResource resource, boolean forceFetch,
							 boolean usePreCommitBranch, ITaskErrorCallback findingsErrorTaskCallback) {
		super(resource.getPath(), "Loading findings");

        // This check lets run() and loadFindingsFromServer call get() on the project without
        // checking it first.
        if (!resource.getIDEProject().isPresent()) {
            throw new IllegalArgumentException(
                    "Resource '" + resource.getPath() + "' must be part of an IDE project!");
        }

		this.resource = resource;
		this.forceFetch = forceFetch;
		this.usePreCommitBranch = usePreCommitBranch;
		this.findingsErrorTaskCallback = findingsErrorTaskCallback;
		this.serviceRegistry = serviceRegistry;
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		this.broadcastService = serviceRegistry.getService(IServerStateBroadcastService.class);
		this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		this.settingsManager = serviceRegistry.getService(IIDEProjectSettingsService.class);
		this.findingsCacheService = serviceRegistry.getService(IFindingsCacheService.class);
	}

	@Override
	protected void run() {
		notificationService.info(
				getClass().getName() + " started for " + resource.getName() + ", forced=" + forceFetch);

		// Settings must be loaded first, because both validation methods below read them.
		settings = settingsManager.getSettings(resource.getIDEProject().get());

		Optional<MappedResource> optionalResource = ValidationUtils.validateServerAndProjectSettings(serviceRegistry,
				resource);
		// The || operator short-circuits, so the order matters. The connection is checked only
		// when a mapping exists. The branch is checked only when the server is reachable, because
		// it needs the serverDetails set by the connection check. Cancellation is tested last.
		if (!optionalResource.isPresent() || !validateAndUpdateConnectionState() || !validateBranchName() ||
				isCancelRequested()) {
			// cancel if resource could not be found, connection could not be established,
			// branch name could not be validated or cancellation was requested
			findingsErrorTaskCallback.error(null);
			return;
		}

		// Only unforced fetches of single files may use the cache, looked up under the validated
		// branch. Folders always go to the server.
		if (!forceFetch && !resource.isFolder()) {
			List<Finding> findings = findingsCacheService.getFindings(branchName, resource.toReference());
			if (findings != null) {
				notificationService.info(
						getClass().getName() + "(" + resource.getName() + "): Using cached findings: "
								+ findings.size());
				// Cached findings are written back through updateFindings, the same method that
				// stores fresh server results.
				findingsCacheService.updateFindings(branchName, resource.toReference(), findings);
				return;
			}
		}

		// A failure here reaches the callback, is shown as a connection error, and is also
		// reported as an error.
		try {
			loadFindingsFromServer(optionalResource.get());
		} catch (ServiceCallException e) {
			findingsErrorTaskCallback.error(e);
			notificationService.showConnectionError(e.getMessage());

			notificationService.error(e.getMessage(), e);
		}
	}

	private void loadFindingsFromServer(MappedResource mappedResource) throws ServiceCallException {
		// Cancellation is checked both before and after the remote call. A cancel during the call
		// therefore throws away the results without touching the cache.
		if (isCancelRequested()) {
			findingsErrorTaskCallback.error(null);
			return;
		}

		notificationService.info(getClass().getName() + "(" + resource.getPath()
				+ "): Fetching findings from server: " + mappedResource);

		List<TrackedFinding> findingDtos = connectorService.getFindings(serverDetails, mappedResource,
				branchName, true);

		if (isCancelRequested()) {
			findingsErrorTaskCallback.error(null);
			return;
		}

		notificationService.info(getClass().getName() + "(" + resource.getPath() + "): Got "
				+ findingDtos.size() + " findings.");

		// DTOs that cannot be converted are dropped (extractFindingData logs them), so the cached
		// list can be shorter than findingDtos. Each finding records baseBranch as its base
		// branch. With usePreCommitBranch set, findings are fetched from the pre-commit branch,
		// yet each one keeps the validated base branch, which BlacklistFindingTask later requires.
		List<Finding> findings = findingDtos.stream().map(
						dto -> extractFindingData(this.resource.getIDEProject().get(), mappedResource, baseBranch, dto))
				.filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());

		findingsCacheService.updateFindings(branchName, resource.toReference(), findings);
	}

	private Optional<Finding> extractFindingData(IIDEProject ideProject, MappedResource mappedResource,
												 String baseBranch, TrackedFinding findingDto) {
		// The same uniform path is used twice. It is resolved to a local resource through the
		// project settings, and it is converted for the remote reference, which points at
		// branchName.
		String uniformPath = findingDto.getLocation().getUniformPath();
		ResourceReference localResource = IIDEProjectSettingsService
				.resolveUniformPath(ideProject, uniformPath, settingsManager.getSettings(ideProject));

		String serverId = serverDetails.getSymbolicName();
		String projectName = mappedResource.getProjectName();
		RemoteResourceReference remoteResource = RemoteResourceReference
				.forFile(serverId, projectName, branchName, UniformPathCompatibilityUtil.convert(uniformPath));
		Optional<Finding> finding = FindingUtils.extractFinding(findingDto, baseBranch, localResource,
				remoteResource);
		if (!finding.isPresent()) {
            LOGGER.warn("Could not extract finding from DTO: {}", findingDto);
		}

		return finding;
	}

	/**
	 * Validate Melnevo state, e.g. credentials, connection, ...
	 */
	private boolean validateAndUpdateConnectionState() {

		// serverDetails is assigned even when the state turns out not reachable.
		serverDetails = serverManager.getServer(settings.getMelnevoServer());
		EMelnevoServerState state = MelnevoConnectorUtils.getServerState(serviceRegistry,
				serverDetails, settings.isMelnevoEnabled(), false);

		// The state is broadcast, and a non-reachable state is reported, only when it differs from
		// the last broadcast state. So repeated runs in the same failing state warn only once,
		// while the info message below is sent on every run.
		if (state != broadcastService.getServerState(serverDetails)) {
			broadcastService.updateServerState(serverDetails, state);

			if (state != EMelnevoServerState.REACHABLE) {
				reportChangeOfState(state);
			}
		}

		if (state != EMelnevoServerState.REACHABLE) {
			notificationService.info("Melnevo not reachable. Current plugin state: " + state.name());
			return false;
		}

		return true;
	}

	/**
	 * Show a message to the user based on the state.
	 */
	private void reportChangeOfState(final EMelnevoServerState state) {

		// Every message except DISABLED_FOR_PROJECT starts with the UNREACHABLE description. For
		// API_VERSION_MISMATCH and NOT_CONFIGURED, that prefix is joined to the state description
		// with no space between them.
		String message = EMelnevoServerState.UNREACHABLE.getDescription();
		switch (state) {
			case NOT_AUTHENTICATED:
				notificationService.reportUserFriendlyWarning(
						message + " Incorrect credentials. " + state.getDescription());
				break;

			case DISABLED_FOR_PROJECT:
				notificationService.reportUserFriendlyWarning("Melnevo: " + state.getDescription());
				break;

			case API_VERSION_MISMATCH:
			case NOT_CONFIGURED:
				notificationService.reportUserFriendlyWarning(message + state.getDescription());
				break;

			// The caller passes only non-reachable states, so REACHABLE does not arrive here in
			// practice. UNREACHABLE and any other state show a connection error that names the
			// configured server.
			case REACHABLE:
			case UNREACHABLE:
			default:
				notificationService.showConnectionError(
						message + " Server -> " + settings.getMelnevoServer());
				break;
		}
	}

	private boolean validateBranchName() {
		try {
			// When the checkout reports no primary branch, null is passed on, and the server call
			// returns the validated branch.
			String primaryBranch = CheckoutUtils.getPrimaryBranch(checkoutFactory, resource)
					.orElse(null);
			baseBranch = connectorService.getValidatedBranch(serverDetails, settings.getMelnevoProject(),
					primaryBranch);
			// baseBranch always holds the validated branch. branchName, which is used for fetching
			// and for cache keys, becomes the server's pre-commit branch when requested.
			if (usePreCommitBranch) {
				branchName = serverDetails.getPreCommitBranch();
			} else {
				branchName = baseBranch;
			}

			return true;
		} catch (ServiceCallException e) {
			notificationService.showConnectionError(e.getMessage());
			notificationService.error("Could not validate VCS branch name", e);
		}
		return false;
	}
}

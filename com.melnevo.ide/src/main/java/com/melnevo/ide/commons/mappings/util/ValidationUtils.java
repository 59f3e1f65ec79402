/*
 * Runs a fixed chain of checks on the server list, the resource's IDE project and that project's
 * settings, using services fetched from the registry. It returns the resource's existing mapping
 * only when every check passes. Checks run in a set order, and the first one to fail sends one
 * kind of notice and returns an empty Optional, so later checks never run. A stored project
 * without a Melnevo project also marks the matching server as NOT_CONFIGURED through the broadcast
 * service.
 */
package com.melnevo.ide.commons.mappings.util;

import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.MappedResource;
import com.melnevo.ide.commons.mappings.services.IIDEProjectSettingsService;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;

import java.util.Optional;

/** Utility methods to check if the project settings and server manager have proper settings. */
public class ValidationUtils {

	/**
	 * Checks if the given resource contains proper server and project settings and returns the existing mapping for
	 * this resource if it does, otherwise an empty Optional and shows an error notification to the user.
	 */
	public static Optional<MappedResource> validateServerAndProjectSettings(IServiceRegistry serviceRegistry,
			IPhysicalResource resource) {
		// All four services are fetched before any check runs; each one is used by at least one of
		// the checks below.
		IMelnevoServerManager serverManager = serviceRegistry.getService(IMelnevoServerManager.class);
		IIDEProjectSettingsService settingsService = serviceRegistry.getService(IIDEProjectSettingsService.class);
		IServerStateBroadcastService serverStateBroadcastService = serviceRegistry
				.getService(IServerStateBroadcastService.class);
		INotificationService notificationService = serviceRegistry.getService(INotificationService.class);

		// An empty server list fails before the resource is examined, so a connection error is the
		// only notice the user gets.
		if (serverManager.getServers().isEmpty()) {
			notificationService.showConnectionError("Servers have not been configured");
			return Optional.empty();
		}

		Optional<IIDEProject> optionalProject = resource.getIDEProject();
		if (!optionalProject.isPresent()) {
			String message = "Resource " + resource.getPath() + " belongs to no IDE project. ";
			notificationService.error(message);
			// The same text goes both to the logger-style error method and to the user-friendly
			// report.
			notificationService.reportUserFriendlyError(message);
			return Optional.empty();
		}
		IIDEProject project = optionalProject.get();

		IDEProjectSettings settings = settingsService.getSettings(project);
		if (settings == null) {
			notificationService.showConfigurationError(project, "Project is not configured");
			return Optional.empty();
		}

		String melnevoServer = settings.getMelnevoServer();
		if (melnevoServer == null) {
			notificationService.showServerNotSetError(project);
			return Optional.empty();
		}

		// The server is set but the project is not. The server is marked NOT_CONFIGURED only if
		// the manager still knows it; an unknown server skips that step but still shows the
		// project-not-set error.
		if (settings.getMelnevoProject() == null) {
			NamedServerDetails serverDetails = serverManager.getServer(melnevoServer);
			if (serverDetails != null) {
				serverStateBroadcastService.updateServerState(serverDetails, EMelnevoServerState.NOT_CONFIGURED);
			}
			notificationService.showProjectNotSetError(project);
			return Optional.empty();
		}

		// This reads the same value as melnevoServer. The check catches a server ID stored in the
		// settings that the manager no longer holds.
		String serverId = settings.getMelnevoServer();
		if (serverManager.getServer(serverId) == null) {
			notificationService.showServerIdNotFoundError(serverId);
			return Optional.empty();
		}

		// This is reached only when every earlier check passed. A null mapping yields an error
		// that names both the resource path and the project.
		MappedResource mappedResource = settingsService.getMappedResource(resource);
		if (mappedResource == null) {
			notificationService.showMappingMissingError(resource, project);
			return Optional.empty();
		}

		return Optional.of(mappedResource);
	}
}

package com.melnevo.ide.commons.client.services;

import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;

import org.apache.http.HttpStatus;
import org.solmerio.engine.service.shared.client.IdeServiceClient;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.ServiceApiInfo;

/** Helpers around the connection to a Melnevo server. */
public class MelnevoConnectorUtils {

	/** The service API of this plug-in: its version and the oldest server API version it supports. */
	public static final ServiceApiInfo SUPPORTED_API = new ServiceApiInfo(5, 4, null);

	/**
	 * Asks the server for its state as seen by a project: not configured without a server,
	 * disabled, not authenticated, API mismatch, unreachable or reachable. With notifyUser a state
	 * other than reachable is also reported to the user.
	 */
	public static EMelnevoServerState getServerState(IServiceRegistry serviceRegistry, NamedServerDetails server,
			boolean melnevoEnabled, boolean notifyUser) {
		INotificationService notificationService = serviceRegistry.getService(INotificationService.class);
		EMelnevoServerState state = checkServer(notificationService, server, melnevoEnabled);
		if (notifyUser && state != EMelnevoServerState.REACHABLE) {
			notificationService.reportUserFriendlyWarning("Melnevo: " + state.getDescription());
		}
		return state;
	}

	private static EMelnevoServerState checkServer(INotificationService notificationService,
			NamedServerDetails server, boolean melnevoEnabled) {
		if (server == null) {
			return EMelnevoServerState.NOT_CONFIGURED;
		}
		if (!melnevoEnabled || !server.isEnabled()) {
			return EMelnevoServerState.DISABLED_FOR_PROJECT;
		}
		try {
			ServiceApiInfo apiInfo = new IdeServiceClient().getServiceAPIInfo(server);
			if (apiInfo == null) {
				// 404: something answers at the URL, but no Melnevo server
				return EMelnevoServerState.UNREACHABLE;
			}
			if (apiInfo.getMinSupportedApiVersion() > SUPPORTED_API.getApiVersion()
					|| apiInfo.getApiVersion() < SUPPORTED_API.getMinSupportedApiVersion()) {
				return EMelnevoServerState.API_VERSION_MISMATCH;
			}
			return EMelnevoServerState.REACHABLE;
		} catch (ServiceCallException e) {
			notificationService.debug("Server " + server.getSymbolicName() + " failed: " + e.getMessage(), e);
			if (e.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
				return EMelnevoServerState.NOT_AUTHENTICATED;
			}
			return EMelnevoServerState.UNREACHABLE;
		}
	}
}

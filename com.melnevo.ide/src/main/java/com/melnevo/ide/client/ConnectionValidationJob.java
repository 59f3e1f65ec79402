package com.melnevo.ide.client;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.commons.servers.NamedServerDetails;

import org.solmerio.engine.service.shared.client.IdeServiceClient;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.ServiceApiInfo;
import org.solmerio.ide.commons.ui.logging.LoggingUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Job for checking the status of a Melnevo connection.
 */
public class ConnectionValidationJob extends ServerDetailsJobBase {

	/**
	 * The callback to execute after the connection validation was done. This is done, as
	 * this job must run entirely in a separate thread to avoid that checking unavailable
	 * servers hangs the UI.
	 */
	private final ValidationFinishedCallback callback;

	/** Constructor. */
	public ConnectionValidationJob(String description, NamedServerDetails serverDetails,
			ValidationFinishedCallback callback) {
		super(description, serverDetails);
		// run invokes the callback unconditionally once validation finishes, so a null callback is
		// rejected here rather than failing later on the job thread.
		CCSMAssert.isNotNull(callback);

		this.callback = callback;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Starts as connectable; any failing step below clears this flag and sets a message.
		boolean connectable = true;
		String errorMessage = null;
		ServiceApiInfo apiInfo = null;
		try {
			// The API info is only asked for when the server is reachable.
			if (!IdeServiceClient.canConnect(serverDetails)) {
				connectable = false;
				errorMessage = "No Melnevo is running at the given URL";
			} else {
				IdeServiceClient ideServiceClient = new IdeServiceClient();
				apiInfo = ideServiceClient.getServiceAPIInfo(serverDetails);
				Pair<Boolean, String> compatibleCheck = checkApiCompatibility(apiInfo);
				if (!compatibleCheck.getFirst()) {
					connectable = false;
					errorMessage = compatibleCheck.getSecond();
				}
			}
		} catch (ServiceCallException e) {
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
			connectable = false;
			errorMessage = e.getMessage();
		}

		// When cancelled, the callback is skipped entirely, so the caller gets no result for this
		// validation.
		if (monitor.isCanceled()) {
			return Status.CANCEL_STATUS;
		}

		// validation has completed, execute callback
		callback.execute(serverDetails, connectable, errorMessage, apiInfo);

		return Status.OK_STATUS;
	}

	/**
	 * Checks if the plugin and the server support comparable service versions.
	 * 
	 * @return a pair (first=APIs support), (second=an error message that describes the
	 *         mismatch)
	 */
	private static Pair<Boolean, String> checkApiCompatibility(ServiceApiInfo melnevoApiInfo) {
		// Compatibility must hold in both directions. For example, with plugin API 5 (minimum 3):
		// a server with minimum 6 fails the first check because 6 > 5, and a server with API 2
		// fails the second because 2 < 3.
		ServiceApiInfo supportedApiInfo = MelnevoIDEActivator.SUPPORTED_API;
		// to low api version of plugin
		if (melnevoApiInfo.getMinSupportedApiVersion() > supportedApiInfo.getApiVersion()) {
			return new Pair<>(false,
					"The API version (" + supportedApiInfo.getApiVersion()
							+ ") of this plugin is too old to connect to this Melnevo server (API version "
							+ melnevoApiInfo.getMinSupportedApiVersion() + "). Please update your plugin.");
		}

		// to low api version of melnevo server
		if (melnevoApiInfo.getApiVersion() < supportedApiInfo.getMinSupportedApiVersion()) {
			return new Pair<>(false,
					"The API version (" + melnevoApiInfo.getApiVersion()
							+ ") of this Melnevo server is too old for this plugin (API version "
							+ supportedApiInfo.getMinSupportedApiVersion()
							+ "). Please ask your Administrator " + melnevoApiInfo.getAdminContextUrl()
							+ " to update your Melnevo server.");
		}

		// The empty message is never passed on, because run reads the second value only when the
		// first is false.
		return new Pair<>(true, "");
	}

	/**
	 * Callback that is executed after the Melnevo connection was validated.
	 */
	public interface ValidationFinishedCallback {
		/**
		 * message is null exactly when isConnectable is true; apiInfo is null when the API info
		 * call threw.
		 */
		void execute(ServerDetails serverDetails, boolean isConnectable, String message, ServiceApiInfo apiInfo);
	}
}

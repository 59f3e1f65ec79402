/*
 * Runs a server job in two progress steps: it first checks that the project exists on the server,
 * showing an error dialog and cancelling if it does not, then hands off to the subclass's doRun. A
 * ServiceCallException from either step is logged, and the job still ends with OK status.
 */
package com.melnevo.ide.client;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.eclipse.util.swt.DisplayUtils;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.service.shared.client.IdeServiceClient;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.ide.commons.ui.logging.LoggingUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;

/** Base class for jobs that work with a server. */
public abstract class MelnevoServiceClientJobBase extends ServerDetailsJobBase {

	/** The project name. */
	protected final String projectName;

	/** Constructor. */
	public MelnevoServiceClientJobBase(String description, String projectName,
			NamedServerDetails serverDetails) {
		super(description, serverDetails);
		this.projectName = projectName;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			// Two units of work are announced: one is consumed by the existence check, and the
			// second is left to doRun.
			monitor.beginTask("Loading data...", 2);

			monitor.subTask("Checking project existence...");
			IdeServiceClient client = new IdeServiceClient();
			List<String> remoteProjectNames = Arrays
					.asList(client.getProjectList(serverDetails));
			if (!remoteProjectNames.contains(projectName)) {
				// If the project is missing, an error dialog is shown and the job cancels, so
				// doRun is never called.
				DisplayUtils.syncExec((display) -> MessageDialog.openError(display.getActiveShell(),
						"Project does not exist.",
						"The project '" + projectName + "' does not exist on the server."));
				return Status.CANCEL_STATUS;
			}
			monitor.worked(1);

			monitor.subTask("Receiving data...");
			// The status of doRun is the job's status.
			IStatus status = doRun(monitor);
			monitor.done();
			return status;
		} catch (ServiceCallException e) {
			// The failure is only logged, and control falls through to the OK return below.
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
		}

		return Status.OK_STATUS;
	}

	/** Template method for {@link #run(IProgressMonitor)}. */
	protected abstract IStatus doRun(IProgressMonitor monitor)
			throws ServiceCallException;

}

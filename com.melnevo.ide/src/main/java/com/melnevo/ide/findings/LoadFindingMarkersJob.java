package com.melnevo.ide.findings;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.client.EclipseServiceClient;
import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.client.ResourceJobBase;
import com.melnevo.ide.findings.view.FindingsMarkerView;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.ide.commons.ui.editor.EditorUtils;
import org.solmerio.ide.commons.ui.logging.LoggingUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/** Job that loads the findings markers for a resource. */
public class LoadFindingMarkersJob extends ResourceJobBase {
	/**
	 * Supplies a marker to open before reloading and receives the location adjuster once one
	 * exists.
	 */
	private final IJumpLocationFinder jumpLocationFinder;

	/** Creates and schedules a job for the given resource. */
	public static LoadFindingMarkersJob schedule(IResource resource, IJumpLocationFinder finder) {
		LoadFindingMarkersJob job = new LoadFindingMarkersJob(resource, finder);
		schedule(job);
		return job;
	}

	/**
	 * Schedules the job to get findings for the file open in the given
	 * editor, otherwise does nothing.
	 */
	public static void scheduleJobForEditor(ITextEditor editor) {
		IFile file = EditorUtils.getEditorFile(editor);
		if (file != null) {
			// The constructor rejects null, so a NullJumpFinder is passed when no jump is
			// requested.
			schedule(file, new NullJumpFinder());
		}
	}

	private LoadFindingMarkersJob(IResource resource, IJumpLocationFinder jumpLocationFinder) {
		super("Loading Findings...", resource);
		CCSMAssert.isNotNull(jumpLocationFinder);
		this.jumpLocationFinder = jumpLocationFinder;
	}

	private void loadAdjustedMarkersForFile(IFile file) throws CoreException {
		// The jump uses the marker that exists before the markers are reloaded.
		IMarker jumpLocation = jumpLocationFinder.getJumpLocation();
		if (jumpLocation != null) {
			jumpToMarker(jumpLocation);
		}

		// Loading must precede adjusting, because adjustment only picks up freshly created markers
		// that have no line number yet. Both run as one workspace operation under the job's
		// scheduling rule.
		runWorkspaceModifyOperation(monitor -> {
			loadMarkers();
			adjustLocations(file);
		});
	}

	/**
	 * Runs the given operation in an {@link WorkspaceModifyOperation}
	 * 
	 * @throws CoreException
	 *             if the execution fails because of some internal error
	 *             (unexpected {@link InvocationTargetException} or
	 *             {@link InterruptedException}).
	 */
	private void runWorkspaceModifyOperation(IWorkspaceRunnable runnable) throws CoreException {
		WorkspaceModifyOperation operation = new WorkspaceModifyOperation(getRule()) {
			@Override
			protected void execute(IProgressMonitor monitor) throws CoreException {
				runnable.run(monitor);
			}
		};

		try {
			// No progress monitor is passed. Interruptions and invocation failures surface as a
			// cancel status without their original cause.
			operation.run(null);
		} catch (InvocationTargetException | InterruptedException exception) {
			throw new CoreException(Status.CANCEL_STATUS);
		}
	}

	private void jumpToMarker(IMarker marker) {
		IWorkbench workbench = PlatformUI.getWorkbench();
		// Opening an editor must happen on the UI thread; syncExec blocks this job until it is
		// done. Without an active window nothing opens; cleanup runs in every case.
		workbench.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
					if (window != null) {
						IWorkbenchPage page = window.getActivePage();
						IDE.openEditor(page, marker);
					}
				} catch (PartInitException e) {
					LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
				}
				jumpLocationFinder.cleanup();
			}
		});
	}

	private void loadMarkers() {
		try {
			Pair<String, List<TrackedFinding>> findings = EclipseServiceClient.getFindings(resource);

			if (findings != null && findings.getSecond() != null && resource.isAccessible()) {
				// Markers of the whole project are cleared, not only those of this resource, so
				// only the latest request's findings stay visible.
				FindingsMarkerUtils.removeAllMarkers(resource.getProject());

				List<TrackedFinding> trackedFindings = findings.getSecond();
				FindingsMarkerUtils.createMarkers(trackedFindings, resource);

				FindingsMarkerView.removeErrorMessage();

				String branchName = findings.getFirst();
				// The branch is labelled " (default)" when it matches the project's configured
				// branch.
				if (branchName
						.equals(PrefixMappingRegistry.getInstance(resource.getProject()).getBranch())) {
					branchName += " (default)";
				}
				FindingsMarkerView.setCurrentBranch(branchName);
			} else {
				// remove all markers if we cant get new findings
				FindingsMarkerUtils.removeAllMarkers(resource);
				// without findings (null) the reason is already shown: no mapping or a disabled server
				if (findings != null) {
					FindingsMarkerView.displayErrorMessage(
							"Unable to get findings for the currently selected resource.\n"
									+ "Maybe you configured a non existing baseline.");
				}
			}
		} catch (ServiceCallException e) {
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
			// On a service failure the existing markers are kept and only the error is shown.
			FindingsMarkerView.displayErrorMessage(e.getMessage());
		}
	}

	private void adjustLocations(IFile file) throws CoreException {
		// the file may have been deleted in the meantime
		if (!file.exists()) {
			return;
		}

		// Unlike getFindingMarkers, this includes marker subtypes and markers at any depth.
		IMarker[] markers = file.findMarkers(FindingsMarkerUtils.MARKER_ID, true, IResource.DEPTH_INFINITE);
		LocationAdjuster locationAdjuster = FindingsMarkerUtils.createLocationAdjuster(file);
		if (locationAdjuster == null) {
			// Without an adjuster, markers keep no line number and the jump finder never receives
			// an adjuster.
			return;
		}
		jumpLocationFinder.setLocationAdjuster(locationAdjuster);

		for (IMarker marker : markers) {
			// Markers that already carry a line number were positioned elsewhere and are left
			// alone.
			if (marker.exists() && marker.getAttribute(IMarker.LINE_NUMBER) == null) {
				adjustLocation(marker, locationAdjuster);
			}
		}
	}

	/** Adjusts the location of the given marker. */
	private static void adjustLocation(IMarker marker, LocationAdjuster locationAdjuster) throws CoreException {
		TrackedFinding finding = FindingsMarkerUtils.getFindingFromMarker(marker);
		if (finding == null) {
			return;
		}

		ElementLocation adjustedLocation = locationAdjuster.adjustLocation(finding.getLocation());
		// A null result means the finding's region could not be mapped onto the local content.
		if (adjustedLocation == null) {
			// delete this marker, because it is wrong anyway
			LoggingUtils.warn(MelnevoIDEActivator.getDefault(),
					"Failed to adjust finding location for finding '"
							+ finding + "' with location '"
							+ finding.getLocation() + "'. Deleting corresponding marker.");
			marker.delete();
		} else {
			FindingsMarkerUtils.setLocation(marker, adjustedLocation);
		}
	}

	@Override
	protected void doJob() throws CoreException {
		if (!MelnevoIDEActivator.isShowFindingsCommandEnabled()) {
			// only run this if the command is enabled
			return;
		}
		if (resource instanceof IFile) {
			loadAdjustedMarkersForFile((IFile) resource);
		} else {
			// Folders get raw server locations, with no jump and no adjustment.
			loadMarkers();
		}
	}
}

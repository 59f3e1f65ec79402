package com.melnevo.ide.findings.view;

import com.melnevo.ide.eclipse.util.swt.DisplayUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.markers.MarkerSupportView;

/**
 * View of the finding markers. Its content description shows the last message of the findings
 * loading (an error, or the current branch) before the view's own marker summary; the static
 * methods may be called from any thread.
 */
public class FindingsMarkerView extends MarkerSupportView {

	/** Id of the marker content generator declared in plugin.xml. */
	private static final String CONTENT_GENERATOR_ID = "com.melnevo.ide.findingsMarkerGenerator";

	private static final Set<FindingsMarkerView> OPEN_VIEWS = new CopyOnWriteArraySet<>();

	private static volatile String errorMessage;

	private static volatile String currentBranch;

	/** The marker summary set by the marker support, e.g. "3 items". */
	private String markerSummary = "";

	/** Constructor. */
	public FindingsMarkerView() {
		super(CONTENT_GENERATOR_ID);
	}

	/** Shows the given error message. */
	public static void displayErrorMessage(String message) {
		errorMessage = message;
		refreshOpenViews();
	}

	/** Shows that the resource could not be mapped to Melnevo, and why. */
	public static void displayNoMatchingFound(String reason, IResource resource) {
		displayErrorMessage("No Melnevo mapping for '" + resource.getFullPath() + "': " + reason);
	}

	/** Shows that the given server is temporarily disabled. */
	public static void displayTemporarilyDisabledMessage(String symbolicServerName) {
		displayErrorMessage("Server '" + symbolicServerName
				+ "' is temporarily disabled, because it could not be reached.");
	}

	/** Removes the error message. */
	public static void removeErrorMessage() {
		displayErrorMessage(null);
	}

	/** Shows the branch the findings were loaded from. */
	public static void setCurrentBranch(String branch) {
		currentBranch = branch;
		refreshOpenViews();
	}

	/** Returns the markers selected in this view. */
	public List<IMarker> getSelectedMarkersFromView() {
		return Arrays.asList(getSelectedMarkers());
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		OPEN_VIEWS.add(this);
		showMessages();
	}

	@Override
	public void dispose() {
		OPEN_VIEWS.remove(this);
		super.dispose();
	}

	/** Keeps the marker summary and shows it after the messages. */
	@Override
	protected void setContentDescription(String description) {
		markerSummary = description;
		showMessages();
	}

	private static void refreshOpenViews() {
		DisplayUtils.asyncExec(display -> OPEN_VIEWS.forEach(FindingsMarkerView::showMessages));
	}

	private void showMessages() {
		String message = errorMessage;
		if (message == null) {
			message = currentBranch == null ? "" : "Branch: " + currentBranch;
		}
		super.setContentDescription(message.isEmpty() ? markerSummary : message + "   " + markerSummary);
	}
}

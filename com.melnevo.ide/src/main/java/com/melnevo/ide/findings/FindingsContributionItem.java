package com.melnevo.ide.findings;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.client.ResourceMapper;
import com.melnevo.ide.client.ResourceMapperException;
import com.melnevo.ide.findings.view.FindingsMarkerView;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.ide.commons.ui.adt.AdtUtils;
import org.solmerio.ide.commons.ui.clone.CloneCompareInput;
import org.solmerio.ide.commons.ui.clone.ClonePairEditor;
import org.solmerio.ide.commons.ui.editor.EditorUtils;
import org.solmerio.ide.commons.ui.logging.LoggingUtils;
import org.solmerio.ide.commons.ui.ui.WorkbenchUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Context menu with actions for the selected or clicked findings.
 *
 */
public class FindingsContributionItem extends ContributionItem {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fill(Menu menu, int index) {
		IWorkbenchPart activePart = WorkbenchUtils.getActiveWorkbenchPart();

		List<IMarker> markers = new ArrayList<IMarker>();
		// Defaults to true so that editor clicks, and any other active part, group actions under
		// one submenu per finding.
		boolean showFindingsMenuItem = true;
		if (activePart instanceof FindingsMarkerView) {
			// if we have the findings marker view open, use markers, selected in
			// the view
			FindingsMarkerView view = (FindingsMarkerView) activePart;
            markers = view.getSelectedMarkersFromView();
			// With a single selected marker in the view, its actions go straight into the context
			// menu; a per-finding submenu is only needed to tell several findings apart.
			showFindingsMenuItem = markers.size() > 1;
		} else if (activePart instanceof IEditorPart) {
			// if the marker view is not open and an editor is active, use
			// marker, relevant to the right-click in the editor
			IEditorPart editor = (IEditorPart) activePart;
			markers = getRelevantMarkers(editor);
		}
		// Covers an empty selection, a click with no findings on that line, and any other active
		// part; the loop below then adds nothing.
		if (markers.isEmpty()) {
			createEmptyMessageItem(menu);
		}

		for (IMarker marker : markers) {
			createSubMenuForMarker(marker, menu, showFindingsMenuItem);
		}
	}

	/**
	 * Returns the finding markers which are relevant to the right-click
	 */
	private static List<IMarker> getRelevantMarkers(IEditorPart editor) {
		List<IMarker> relevantMarkers = new ArrayList<IMarker>();
		IVerticalRulerInfo info = editor.getAdapter(IVerticalRulerInfo.class);
		// A negative line means the ruler has recorded no mouse activity, so no marker can be
		// matched.
		if (info == null || info.getLineOfLastMouseButtonActivity() < 0) {
			return relevantMarkers;
		}

		for (IMarker marker : getAllMarkers(editor)) {
			if (isMarkerClicked(marker, info)) {
				relevantMarkers.add(marker);
			}
		}
		return relevantMarkers;
	}

	/**
	 * Returns an array of all markers available in the current editor.
	 */
	private static IMarker[] getAllMarkers(IEditorPart editor) {
		try {
			IFile file = EditorUtils.getEditorFile(editor.getEditorInput());
			if (file != null) {
				return FindingsMarkerUtils.getFindingMarkers(file);
			}
		} catch (CoreException e) {
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
		}
		// A missing editor file and a failed marker lookup both end up as no markers, which shows
		// the "No Findings" item.
		return new IMarker[0];
	}

	/**
	 * Returns <code>true</code> if the given marker lies under the line which
	 * was clicked.
	 */
	private static boolean isMarkerClicked(IMarker marker, IVerticalRulerInfo info) {
		int startLine = marker.getAttribute(IMarker.LINE_NUMBER, -1);
		int endLine = marker.getAttribute(FindingsMarkerUtils.END_LINE_NUMBER_KEY, -1);
		// The ruler line is zero-based while marker line attributes are one-based, e.g. ruler line
		// 9 is marker line 10.
		int clickedLine = info.getLineOfLastMouseButtonActivity() + 1;
		// The range is inclusive at both ends. A marker without an end line keeps -1 there and is
		// never matched.
		if (clickedLine >= startLine && clickedLine <= endLine) {
			return true;
		}
		return false;
	}

	/**
	 * Creates a menu item, indicating that no findings are available (at the
	 * moment).
	 */
	private static void createEmptyMessageItem(Menu parentMenu) {
		MenuItem item = new MenuItem(parentMenu, SWT.NONE);
		item.setText("No Findings");
		item.setEnabled(false);
	}

	/**
	 * Creates the (sub) menu items for a specific marker.
	 * 
	 * @param marker
	 *            the marker.
	 * @param parentMenu
	 *            the parent menu into which the (sub) menu is inserted.
	 * @param showFindingsMenuItem
	 *            <code>true</code> if we should include a separate menu item
	 *            showing the findings name. Otherwise only the submenu items
	 *            that are the same for all findings are shown.
	 */
	private static void createSubMenuForMarker(IMarker marker, Menu parentMenu, boolean showFindingsMenuItem) {

		// Without a per-finding submenu, the items are added directly to the parent menu.
		Menu subMenu = parentMenu;
		if (showFindingsMenuItem) {
			subMenu = createSubMenuForFinding(marker, parentMenu);
		}

		TrackedFinding finding = FindingsMarkerUtils.getFindingFromMarker(marker);
		// A marker with no finding data gets no actions, only its submenu header if one was
		// created.
		if (finding != null) {
			addCloneMenuItems(finding, marker, subMenu);
			addBlacklistMenuItems(marker, subMenu);
			createOpenInBrowserMenuItem(marker, subMenu);
		}
	}

	/**
	 * Adds menu items for opening/comparing to siblings.
	 */
	private static void addCloneMenuItems(TrackedFinding finding, final IMarker marker, Menu parentMenu) {
		try {
			// Clone items are skipped for findings without siblings and for ADT resources. If the
			// ADT check fails, only the clone items are dropped; the blacklist and browser items
			// are still added.
			if (!finding.hasSiblings() || AdtUtils.isAdtResource(marker.getResource())) {
				return;
			}
		} catch (CoreException e) {
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
			return;
		}
		List<ElementLocation> siblingLocations = finding.getSiblingLocations();
		final IProject project = marker.getResource().getProject();

		// Add menu item for opening siblings.
		for (ElementLocation location : siblingLocations) {
			// Opening a sibling accepts any location type, whereas comparing requires text
			// regions.
			createMenuItemForOpenSibling(project, location, parentMenu);
		}

		// Add menu item for comparing siblings
		new MenuItem(parentMenu, SWT.SEPARATOR);
		for (ElementLocation location : siblingLocations) {
			// Comparing needs line regions, so both the sibling and the finding location are
			// expected to be TextRegionLocation.
			final TextRegionLocation siblingLocation = CCSMAssert.checkedCast(location, TextRegionLocation.class);
			final TextRegionLocation findingLocation = CCSMAssert.checkedCast(finding.getLocation(),
					TextRegionLocation.class);
			createMenuItemForCompareSibling(project, siblingLocation, findingLocation, parentMenu);
		}
		// The separators before and after the compare items set them apart from the blacklist
		// items that follow.
		new MenuItem(parentMenu, SWT.SEPARATOR);
	}

	/**
	 * Creates a sub menu item for the finding.
	 */
	private static Menu createSubMenuForFinding(IMarker marker, Menu parentMenu) {
		MenuItem subMenuItem = new MenuItem(parentMenu, SWT.CASCADE);
		// Falls back to a fixed text when the marker has no message attribute.
		subMenuItem.setText(marker.getAttribute(IMarker.MESSAGE, "No Finding description available."));
		Menu subMenu = new Menu(parentMenu);
		subMenuItem.setMenu(subMenu);
		return subMenu;
	}

	/**
	 * Adds both options for blacklisting a finding from within the ide.
	 */
	private static void addBlacklistMenuItems(final IMarker marker, final Menu menu) {
		addBlacklistMenuItem(marker, menu, "Flag as Tolerated...", "Flag as Tolerated",
				EFindingBlacklistType.TOLERATION);
		addBlacklistMenuItem(marker, menu, "Flag as False Positive...", "Flag as False Positive",
				EFindingBlacklistType.FALSE_POSITIVE);
	}

	/**
	 * Adds a single blacklist menu item.
	 *
	 * @param menu
	 *            The parent menu
	 * @param menuTitle
	 *            The menu title
	 * @param dialogTitle
	 *            The title of the input dialog to enter the rationale.
	 * @param type
	 *            The {@link EFindingBlacklistType} of this blacklisting.
	 */
	private static void addBlacklistMenuItem(final IMarker marker, Menu menu, final String menuTitle,
			final String dialogTitle, final EFindingBlacklistType type) {
		MenuItem blackListItem = new MenuItem(menu, SWT.NONE);
		blackListItem.setText(menuTitle);
		blackListItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				InputDialog dialog = new InputDialog(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), dialogTitle,
						"Rationale:", null, null);
				int choice = dialog.open();
				// Cancel leaves the finding untouched. No input validator is set, so an empty
				// rationale is accepted.
				if (choice == Window.OK) {
					String rationale = dialog.getValue();
					// The menu title, ellipsis included, is passed along with the rationale and
					// type.
					FindingsMarkerUtils.blacklistFindingWithRationale(marker, rationale, menuTitle, type);
				}
			}
		});
	}

	/**
	 * Creates a menu item for opening a finding in the Melnevo Web UI.
	 */
	private static void createOpenInBrowserMenuItem(final IMarker marker, Menu subMenu) {
		MenuItem openInBrowserItem = new MenuItem(subMenu, SWT.NONE);
		openInBrowserItem.setText("Open in Web Browser");
		openInBrowserItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				FindingsMarkerUtils.openFindingInBrowser(marker);
			}
		});
	}

	/**
	 * Creates a menu items for opening a sibling location in a new editor.
	 */
	private static void createMenuItemForOpenSibling(final IProject project, final ElementLocation siblingLocation,
			Menu subMenu) {
		MenuItem item = new MenuItem(subMenu, SWT.PUSH);
		item.setText("Open Sibling: " + getLocationName(siblingLocation));
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				openEditorForCloneSibling(project, siblingLocation);
			}
		});
	}

	/**
	 * Opens the file of the given clone sibling, or shows an error if it is not
	 * in the workspace.
	 */
	private static void openEditorForCloneSibling(IProject project, ElementLocation siblingLocation) {
		IFile file = getFileForUniformPath(siblingLocation.getUniformPath(), project);
		// A sibling that resolves to no file, or to a file missing on disk, cannot be opened and
		// gets an error dialog instead.
		if (file != null && file.exists()) {
			SiblingMarkerFinder finder = new SiblingMarkerFinder(file, siblingLocation);
			LoadFindingMarkersJob.schedule(file, finder);
		} else {
			openSiblingNotInWorkspaceDialog(siblingLocation);
		}
	}

	/**
	 * Creates menu items that allows the user to select which clone should be
	 * opened in a {@link ClonePairEditor}.
	 */
	private static void createMenuItemForCompareSibling(final IProject project,
			final TextRegionLocation siblingLocation, final TextRegionLocation location, Menu subMenu) {
		MenuItem item = new MenuItem(subMenu, SWT.PUSH);
		item.setText("Compare to: " + getLocationName(siblingLocation));
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				openCloneCompareEditor(project, siblingLocation, location);
			}
		});
	}

	/**
	 * Opens an eclipse CloneCompare editor on the passed sibling locations.
	 */
	private static void openCloneCompareEditor(IProject project, TextRegionLocation siblingLocation,
			TextRegionLocation location) {
		final IFile activeEditorFile = getFileForUniformPath(location.getUniformPath(), project);
		IFile siblingFile = getFileForUniformPath(siblingLocation.getUniformPath(), project);
		if (siblingFile == null || !siblingFile.exists()) {
			openSiblingNotInWorkspaceDialog(siblingLocation);
			return;
		}

		// Server-side locations are adjusted to the current local file contents, since the file
		// may have been edited since the last analysis.
		location = FindingsMarkerUtils.createLocationAdjuster(activeEditorFile).adjustLocation(location);
		siblingLocation = FindingsMarkerUtils.createLocationAdjuster(siblingFile).adjustLocation(siblingLocation);

		// A null result means the clone region no longer exists in the local file, so there is
		// nothing to compare.
		if (location == null || siblingLocation == null) {
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Clone removed",
					"Can not open clone compare, as the clone has been removed locally!");
			return;
		}

		CloneCompareInput cloneCompareInput = new CloneCompareInput(new FindingCloneData(location, activeEditorFile),
				new FindingCloneData(siblingLocation, siblingFile));

		try {
			WorkbenchUtils.getActiveWorkbenchPage().openEditor(cloneCompareInput, ClonePairEditor.ID);
		} catch (PartInitException e) {
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
		}
	}

	/**
	 * Returns a string representation of the passed location, which can be used
	 * as the menu item name.
	 */
	private static String getLocationName(ElementLocation location) {
		// The label is the element name of the uniform path. Text regions also get their line
		// range in parentheses.
		StringBuilder name = new StringBuilder(UniformPathUtils.getElementName(location.getUniformPath()));
		if (location instanceof TextRegionLocation) {
			TextRegionLocation regionLocation = (TextRegionLocation) location;
			name.append(" (");
			name.append(FindingsMarkerUtils.getLocationString(regionLocation.getRawStartLine(),
					regionLocation.getRawEndLine()));
			name.append(")");
		}
		return name.toString();
	}

	/**
	 * Creates pop up window telling the user the passed sibling location is not
	 * in the workspace.
	 */
	private static void openSiblingNotInWorkspaceDialog(ElementLocation location) {
		MessageDialog.openError(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Error",
				"File '" + location.getUniformPath() + "' not in workspace");
	}

	/**
	 * Returns the {@link IFile} available in the current Eclipse workspace,
	 * matching the given uniform path in the given project.
	 */
	private static IFile getFileForUniformPath(String uniformPath, IProject project) {
		// The uniform path is resolved against the Melnevo project mapped to this Eclipse
		// project.
		String melnevoProject = PrefixMappingRegistry.getInstance(project).getMelnevoProject();
		try {
			return ResourceMapper.melnevoToLocalResource(melnevoProject, uniformPath);
		} catch (ResourceMapperException e) {
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
			// A mapping failure is logged and turned into null, which callers treat as a file not
			// in the workspace.
			return null;
		}
	}

}

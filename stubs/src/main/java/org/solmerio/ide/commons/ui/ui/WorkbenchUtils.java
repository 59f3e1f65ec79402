// Stand-in written for this project from its callers; it replaces the maker's library, which cannot be had.
package org.solmerio.ide.commons.ui.ui;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/** Access to the active parts of the workbench; to be called on the UI thread. */
public class WorkbenchUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns the active page of the active window, or null if there is none. */
	public static IWorkbenchPage getActiveWorkbenchPage() {
		// The active window is null outside the UI thread and while no window is active.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			return null;
		}
		return window.getActivePage();
	}

	/** Returns the active part of the active page, or null if there is none. */
	public static IWorkbenchPart getActiveWorkbenchPart() {
		IWorkbenchPage page = getActiveWorkbenchPage();
		if (page == null) {
			return null;
		}
		return page.getActivePart();
	}

	/** Opens and activates the view with the given id; a failure is logged. */
	public static void showView(String viewId) {
		IWorkbenchPage page = getActiveWorkbenchPage();
		if (page == null) {
			LOGGER.error("No active workbench page to show view " + viewId);
			return;
		}
		try {
			page.showView(viewId);
		} catch (PartInitException e) {
			LOGGER.error("Could not show view " + viewId, e);
		}
	}
}

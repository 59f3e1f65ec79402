/*
 * Implements the notification service for Eclipse. Its log methods write statuses to this bundle's
 * platform log, and its user-facing methods open SWT dialogs or a notification popup. Each dialog
 * and popup is built inside a callback passed to DisplayUtils.asyncExec, which supplies the
 * display whose active shell becomes the dialog parent.
 */
package com.melnevo.ide.eclipse.notification.services;

import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.eclipse.IUiPreferences;
import com.melnevo.ide.eclipse.Icons;
import com.melnevo.ide.eclipse.model.EclipseProject;
import com.melnevo.ide.eclipse.util.dialogs.MessageDialogWithLink;
import com.melnevo.ide.eclipse.util.swt.DisplayUtils;
import com.melnevo.ide.precommit.PreCommitResultsView;

import java.util.Collection;

import org.solmerio.ide.commons.ui.ui.WorkbenchUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.mylyn.commons.ui.dialogs.AbstractNotificationPopup;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.osgi.framework.FrameworkUtil;

public class EclipseNotificationService implements INotificationService {

	private final IUiPreferences uiPreferences;

	private final ILog log;

	public EclipseNotificationService(IUiPreferences uiPreferences) {
		this.uiPreferences = uiPreferences;
		// The log belongs to the bundle that loaded this class; that bundle's symbolic name
		// becomes the plugin id on every status written below.
		log = Platform.getLog(FrameworkUtil.getBundle(this.getClass()));
	}

	@Override
	public void debug(Object message) {
		// Eclipse status severities have no debug level, so debug output is written with INFO
		// severity, just like info. Calling message.toString() means a null message throws
		// NullPointerException in every log method.
		log.log(new Status(IStatus.INFO, log.getBundle().getSymbolicName(), message.toString()));
	}

	@Override
	public void debug(Object message, Throwable throwable) {
		log.log(new Status(IStatus.INFO, log.getBundle().getSymbolicName(), message.toString(), throwable));
	}

	@Override
	public void info(Object message) {
		log.log(new Status(IStatus.INFO, log.getBundle().getSymbolicName(), message.toString()));
	}

	@Override
	public void info(Object message, Throwable throwable) {
		log.log(new Status(IStatus.INFO, log.getBundle().getSymbolicName(), message.toString(), throwable));
	}

	@Override
	public void warn(Object message) {
		log.log(new Status(IStatus.WARNING, log.getBundle().getSymbolicName(), message.toString()));
	}

	@Override
	public void warn(Object message, Throwable throwable) {
		log.log(new Status(IStatus.WARNING, log.getBundle().getSymbolicName(), message.toString(), throwable));
	}

	@Override
	public void error(Object message) {
		log.log(new Status(IStatus.ERROR, log.getBundle().getSymbolicName(), message.toString()));
	}

	@Override
	public void error(Object message, Throwable throwable) {
		log.log(new Status(IStatus.ERROR, log.getBundle().getSymbolicName(), message.toString(), throwable));
	}

	@Override
	public void showConnectionError(String message) {
		// Clicking the linked word opens the preference page with this id, so the string must
		// match the id of a registered preference page.
		DisplayUtils.asyncExec(display -> MessageDialogWithLink.openError(
				display.getActiveShell(), "Connection Error",
				message, "Configure your Melnevo servers on the <a>'Melnevo'</a> preference page.",
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						PreferencesUtil.createPreferenceDialogOn(null,
								"com.melnevo.ide.IndexServerPreferencePage", null,
								null).open();
					}
				}));
	}

	@Override
	public void showConfigurationError(IIDEProject ideProject, String message) {
		// ideProject must be an EclipseProject wrapping an IProject, because the link handler
		// casts it back to open that project's property page by id.
		DisplayUtils.asyncExec(display -> MessageDialogWithLink.openError(
				display.getActiveShell(), "Project Configuration Error",
				message, "Configure your project on the <a>'Melnevo'</a> property page.",
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						PreferencesUtil.createPropertyDialogOn(null,
								(IProject) ((EclipseProject) ideProject).getProject(),
								"com.melnevo.ide.properties.MelnevoResourceMappingPropertyPage", null, null)
								.open();
					}
				}));
	}

	@Override
	public void showPreCommitResultsAvailableInfo(TargetSlot targetSlot, Collection<FindingUpdate> findingUpdates) {
		// Each call builds a new popup, so repeated results produce one popup per call.
		DisplayUtils.asyncExec(display -> {
			AbstractNotificationPopup popup = new PreCommitResultsNotification(targetSlot, findingUpdates);
			popup.create();
			popup.open();
		});
	}

	/**
	 * A non-static inner class, so the link listener below can reach uiPreferences on the
	 * enclosing service.
	 */
	private final class PreCommitResultsNotification extends AbstractNotificationPopup {

		private final TargetSlot targetSlot;

		private final Collection<FindingUpdate> findingUpdates;

		private PreCommitResultsNotification(TargetSlot targetSlot, Collection<FindingUpdate> findingUpdates) {
			super(PlatformUI.getWorkbench().getDisplay());
			this.targetSlot = targetSlot;
			this.findingUpdates = findingUpdates;
		}

		@Override
		protected Image getPopupShellImage(int maximumHeight) {
			// The resources field is inherited from AbstractNotificationPopup.
			return resources.createImage(Icons.PRE_COMMIT_RESULTS_VIEW_ICON);
		}

		@Override
		protected String getPopupShellTitle() {
			return INotificationService.summarize(targetSlot);
		}

		@Override
		protected void createContentArea(Composite composite) {
			Link link = new Link(composite, SWT.NONE);
			// The whole summary, one entry per line joined with newlines, forms a single link.
			// Clicking it shows the results view, turns on the preference for fetching pre-commit
			// results, and closes the popup with an OK return code.
			link.setText(String.format("<a>%s</a>", String.join("\n", INotificationService.summarize(findingUpdates))));
			link.addListener(SWT.Selection, event -> {
				WorkbenchUtils.showView(PreCommitResultsView.ID);
				uiPreferences.setFetchPreCommitResults(true);
				setReturnCode(OK);
				close();
			});
		}
	}

	@Override
	public void reportUserFriendlyError(String message) {
		// The error, warning and info reports use plain message dialogs with fixed titles and no
		// link.
		DisplayUtils.asyncExec(display -> MessageDialog.openError(
				display.getActiveShell(), "Error", message));
	}

	@Override
	public void reportUserFriendlyWarning(String message) {
		DisplayUtils.asyncExec(display -> MessageDialog.openWarning(
				display.getActiveShell(), "Warning", message));
	}

	@Override
	public void reportUserFriendlyInfo(String message) {
		DisplayUtils.asyncExec(display -> MessageDialog.openInformation(
				display.getActiveShell(), "Information", message));
	}
}

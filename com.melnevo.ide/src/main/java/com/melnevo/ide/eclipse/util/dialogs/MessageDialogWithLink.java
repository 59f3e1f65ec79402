/*
 * Extends the JFace message dialog with an SWT Link placed in the custom area below the message.
 * openError builds and opens an error dialog with a single OK button. The link closes the dialog
 * and only then forwards its selection event to the listener the caller supplied.
 */
package com.melnevo.ide.eclipse.util.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * An error dialog variation, that includes a clickable URL.
 */
public class MessageDialogWithLink extends MessageDialog {

	private final String linkText;
	/**
	 * Receives the link's events after the dialog has closed, for both normal and default
	 * selection.
	 */
	private final SelectionListener linkSelectionListener;

	/**
	 * Opens an error dialog with a link.
	 */
	public static MessageDialogWithLink openError(Shell parentShell, String dialogTitle, String dialogMessage,
			String linkText, SelectionListener linkSelectionListener) {
		// A null title image, the ERROR image type and default index 0 make the lone OK button the
		// default.
		MessageDialogWithLink dialog = new MessageDialogWithLink(parentShell, dialogTitle, null, dialogMessage,
				MessageDialog.ERROR, new String[]{IDialogConstants.OK_LABEL}, 0, linkText, linkSelectionListener);
		dialog.open();
		return dialog;
	}

	/**
	 * See {@link MessageDialog#MessageDialog} for parameter details.
	 */
	public MessageDialogWithLink(Shell parentShell, String dialogTitle, Image dialogTitleImage, String dialogMessage,
			int dialogImageType, String[] dialogButtonLabels, int defaultIndex,
			String linkText, SelectionListener linkSelectionListener) {
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels,
				defaultIndex);
		this.linkText = linkText;
		this.linkSelectionListener = linkSelectionListener;
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		// SWT Link shows only text enclosed in <a>...</a> as clickable, so linkText needs that
		// markup for anything to be selectable.
		Link link = new Link(parent, SWT.NONE);
		link.setText(linkText);
		link.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Closing first means the caller's action runs with the dialog already gone; the
				// same order holds for default selection below.
				close();
				linkSelectionListener.widgetSelected(e);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				close();
				linkSelectionListener.widgetDefaultSelected(e);
			}
		});
		return link;
	}

}

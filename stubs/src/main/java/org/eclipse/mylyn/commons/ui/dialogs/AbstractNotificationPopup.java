// Stand-in written for this project: Mylyn Commons UI is not on Maven Central, so its popup class is
// JFace's equal org.eclipse.jface.notifications.AbstractNotificationPopup under Mylyn's name.
package org.eclipse.mylyn.commons.ui.dialogs;

import org.eclipse.swt.widgets.Display;

/** A notification popup that fades in at the bottom right of the display. */
public abstract class AbstractNotificationPopup extends org.eclipse.jface.notifications.AbstractNotificationPopup {

	/** Creates a popup on the given display. */
	public AbstractNotificationPopup(Display display) {
		super(display);
	}
}

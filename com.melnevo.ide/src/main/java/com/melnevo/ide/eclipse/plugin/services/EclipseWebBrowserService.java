package com.melnevo.ide.eclipse.plugin.services;

import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.services.IWebBrowserService;
import com.melnevo.ide.eclipse.util.swt.DisplayUtils;

import java.net.MalformedURLException;
import java.net.URI;

import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/** Opens URIs in the external web browser of the workbench's browser support. */
public class EclipseWebBrowserService implements IWebBrowserService {

    private final INotificationService notificationService;

    /** Constructor; failures are reported through the given service. */
    public EclipseWebBrowserService(INotificationService notificationService) {
        this.notificationService = notificationService;
    }

    /** Opens the URI on the UI thread; may be called from any thread. */
    @Override
    public void open(URI uri) {
        DisplayUtils.asyncExec(display -> {
            try {
                PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(uri.toURL());
            } catch (PartInitException | MalformedURLException e) {
                notificationService.error("Could not open " + uri, e);
                notificationService.reportUserFriendlyError("Could not open " + uri + " in a web browser: "
                        + e.getMessage());
            }
        });
    }
}

package com.melnevo.ide.commons.plugin.tasks;

import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.IWebBrowserService;
import com.melnevo.ide.commons.plugin.services.TaskBase;

import java.net.URI;
import java.util.Optional;

/** Base class of tasks that open a URI in the web browser. */
public abstract class OpenInBrowserTaskBase extends TaskBase {

	/** Reports problems to the user. */
	protected final INotificationService notificationService;

	private final IWebBrowserService webBrowserService;

	/** Creates the task with the given name. */
	protected OpenInBrowserTaskBase(IServiceRegistry serviceRegistry, String name) {
		// Each task is its own subject: opening a page is never merged with another request.
		super(new Object(), name);
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.webBrowserService = serviceRegistry.getService(IWebBrowserService.class);
	}

	/** Opens the URI from {@link #createUri()}, if there is one. */
	@Override
	protected void run() {
		createUri().ifPresent(webBrowserService::open);
	}

	/** Returns the URI to open; empty if there is none, after telling the user why. */
	protected abstract Optional<URI> createUri();
}

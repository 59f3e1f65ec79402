package com.melnevo.ide.eclipse;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceLocator;

/** The images of the plug-in, from its icons/ folder. */
public final class Icons {

	/** Icon of the pre-commit results view and notification. */
	public static final ImageDescriptor PRE_COMMIT_RESULTS_VIEW_ICON = get("icons/precommit_results.png");

	private Icons() {
		// constants only
	}

	private static ImageDescriptor get(String path) {
		return ResourceLocator.imageDescriptorFromBundle(Icons.class, path)
				.orElseGet(ImageDescriptor::getMissingImageDescriptor);
	}
}

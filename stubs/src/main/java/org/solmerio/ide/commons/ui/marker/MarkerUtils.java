// Stand-in written for this project from its callers; it replaces the maker's library, which cannot be had.
package org.solmerio.ide.commons.ui.marker;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/** Helpers for resource markers. */
public class MarkerUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Creates a marker of the given type with the given message on the resource. */
	public static IMarker createMarker(IResource resource, String message, String markerType) throws CoreException {
		return resource.createMarker(markerType, Map.of(IMarker.MESSAGE, message));
	}

	/** Deletes the markers of the type and its subtypes on the resource and everything below it. */
	public static void removeMarkers(IResource resource, String markerType) {
		try {
			resource.deleteMarkers(markerType, true, IResource.DEPTH_INFINITE);
		} catch (CoreException e) {
			// E.g. the resource no longer exists; a failure only leaves old markers behind.
			LOGGER.error("Could not remove markers of type " + markerType + " from " + resource, e);
		}
	}
}

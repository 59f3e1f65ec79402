package org.solmerio.engine.resource.util;

/** Operations on uniform paths given as strings ('/'-separated, relative to the project). */
public class UniformPathUtils {

	/** Returns the last segment of the path. */
	public static String getElementName(String uniformPath) {
		return uniformPath.substring(uniformPath.lastIndexOf('/') + 1);
	}

	/** Returns the path without its last segments; "" when no segment is left. */
	public static String removeLastSegments(String uniformPath, int count) {
		String path = uniformPath;
		for (int i = 0; i < count; i++) {
			path = path.substring(0, Math.max(0, path.lastIndexOf('/')));
		}
		return path;
	}
}

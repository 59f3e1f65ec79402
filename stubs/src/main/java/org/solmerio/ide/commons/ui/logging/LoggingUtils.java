// Stand-in written for this project from its callers; it replaces the maker's library, which cannot be had.
package org.solmerio.ide.commons.ui.logging;

import org.eclipse.core.runtime.Plugin;

/** Writes to the Eclipse log of a plug-in. */
public class LoggingUtils {

	/** Logs the throwable as an error, with its message (or its class name if it has none). */
	public static void error(Plugin plugin, Throwable throwable) {
		String message = throwable.getMessage();
		if (message == null) {
			message = throwable.toString();
		}
		error(plugin, message, throwable);
	}

	/** Logs an error message; the throwable may be null. */
	public static void error(Plugin plugin, String message, Throwable throwable) {
		plugin.getLog().error(message, throwable);
	}

	/** Logs a warning. */
	public static void warn(Plugin plugin, String message) {
		plugin.getLog().warn(message);
	}
}

package com.melnevo.ide.eclipse;

import org.apache.logging.log4j.LogManager;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * UI flags of the plug-in, kept in its instance-scope preferences (key
 * {@code fetchPreCommitResults=true|false}, default false).
 */
public interface IUiPreferences {

	/** Returns whether findings are fetched from the server's pre-commit branch. */
	boolean isFetchPreCommitResults();

	/** Sets whether findings are fetched from the server's pre-commit branch, and saves it. */
	void setFetchPreCommitResults(boolean fetch);

	/** Returns the preferences of this workspace. */
	static IUiPreferences getInstance() {
		IEclipsePreferences node = InstanceScope.INSTANCE.getNode("com.melnevo.ide");
		return new IUiPreferences() {
			@Override
			public boolean isFetchPreCommitResults() {
				return node.getBoolean("fetchPreCommitResults", false);
			}

			@Override
			public void setFetchPreCommitResults(boolean fetch) {
				node.putBoolean("fetchPreCommitResults", fetch);
				try {
					node.flush();
				} catch (BackingStoreException e) {
					LogManager.getLogger().error("Could not save the preferences", e);
				}
			}
		};
	}
}

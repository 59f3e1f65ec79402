package com.melnevo.ide.prefs;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.Preferences;

/**
 * The baseline settings of one Melnevo project, kept in the plug-in's instance-scope preferences:
 *
 * <pre>{@code
 * baselines/<project>/name=release-1.0                  (unset: no baseline)
 * baselines/<project>/includeChangedCodeFindings=true   (default false)
 * }</pre>
 */
public class BaselineConfiguration {

	private final Preferences node;

	private BaselineConfiguration(Preferences node) {
		this.node = node;
	}

	/** Returns the baseline settings of the given Melnevo project. */
	public static BaselineConfiguration getForProject(String melnevoProject) {
		return new BaselineConfiguration(
				InstanceScope.INSTANCE.getNode("com.melnevo.ide").node("baselines").node(melnevoProject));
	}

	/** Returns the name of the baseline the findings are compared to, or null for none. */
	public String getBaselineName() {
		return node.get("name", null);
	}

	/** Returns whether findings in code changed since the baseline are included. */
	public boolean isIncludeChangedCodeFindings() {
		return node.getBoolean("includeChangedCodeFindings", false);
	}
}

package com.melnevo.ide.client;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The Melnevo mapping of one Eclipse project, kept in the project's scope
 * (.settings/com.melnevo.ide.prefs), e.g.:
 *
 * <pre>{@code
 * server=local                             (name of a server of MelnevoConnectionRegistry)
 * project=demo                             (Melnevo project)
 * branch=main                              (default branch; unset: the server's default branch)
 * mappings=src/main/java->src;test->tests  (local prefix -> Melnevo prefix, separated by ';')
 * }</pre>
 */
public class PrefixMappingRegistry {

	private static final String SERVER = "server";
	private static final String PROJECT = "project";
	private static final String BRANCH = "branch";
	private static final String MAPPINGS = "mappings";

	private final IEclipsePreferences node;

	private PrefixMappingRegistry(IProject project) {
		node = new ProjectScope(project).getNode("com.melnevo.ide");
	}

	/** Returns the mapping settings of the given project. */
	public static PrefixMappingRegistry getInstance(IProject project) {
		return new PrefixMappingRegistry(project);
	}

	/** Returns the name of the Melnevo server, or null if none is set. */
	public String getMelnevoServer() {
		return node.get(SERVER, null);
	}

	/** Returns the name of the Melnevo project, or null if none is set. */
	public String getMelnevoProject() {
		return node.get(PROJECT, null);
	}

	/** Returns the default branch, or null if none is set. */
	public String getBranch() {
		return node.get(BRANCH, null);
	}

	/** Returns the prefix mappings, local prefix to Melnevo prefix, in the stored order. */
	public Map<String, String> getPrefixMappings() {
		Map<String, String> mappings = new LinkedHashMap<>();
		for (String mapping : node.get(MAPPINGS, "").split(";")) {
			String[] prefixes = mapping.split("->", 2);
			if (prefixes.length == 2) {
				mappings.put(prefixes[0].trim(), prefixes[1].trim());
			}
		}
		return mappings;
	}

	/** Stores the whole mapping of the project and saves it; null values remove a setting. */
	public void store(String server, String project, String branch, Map<String, String> prefixMappings)
			throws BackingStoreException {
		putOrRemove(SERVER, server);
		putOrRemove(PROJECT, project);
		putOrRemove(BRANCH, branch);
		StringBuilder mappings = new StringBuilder();
		prefixMappings.forEach((local, melnevo) -> mappings.append(mappings.length() == 0 ? "" : ";")
				.append(local).append("->").append(melnevo));
		putOrRemove(MAPPINGS, mappings.toString());
		node.flush();
	}

	private void putOrRemove(String key, String value) {
		if (value == null || value.isEmpty()) {
			node.remove(key);
		} else {
			node.put(key, value);
		}
	}
}

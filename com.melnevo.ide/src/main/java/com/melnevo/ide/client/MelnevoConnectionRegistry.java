package com.melnevo.ide.client;

import com.melnevo.ide.commons.servers.NamedServerDetails;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * The configured Melnevo servers, kept in the plug-in's instance-scope preferences (the workspace's
 * .metadata/.plugins/org.eclipse.core.runtime/.settings/com.melnevo.ide.prefs), one child node per
 * server name, e.g.:
 *
 * <pre>{@code
 * servers/local/url=http://localhost:8080
 * servers/local/username=admin
 * servers/local/password=secret
 * servers/local/timeoutSeconds=30                 (default 30)
 * servers/local/enabled=true                      (default true)
 * servers/local/preCommitBranch=__precommit__admin (default __precommit__ + username)
 * }</pre>
 */
public class MelnevoConnectionRegistry {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final MelnevoConnectionRegistry INSTANCE = new MelnevoConnectionRegistry();

	private static final String URL = "url";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String TIMEOUT_SECONDS = "timeoutSeconds";
	private static final String ENABLED = "enabled";
	private static final String PRE_COMMIT_BRANCH = "preCommitBranch";

	/** Returns the singleton. */
	public static MelnevoConnectionRegistry getInstance() {
		return INSTANCE;
	}

	/** Returns the server with the given name, or null if there is none. */
	public NamedServerDetails getServer(String symbolicName) {
		try {
			if (symbolicName == null || !serversNode().nodeExists(symbolicName)) {
				return null;
			}
		} catch (BackingStoreException e) {
			LOGGER.error("Could not read the Melnevo servers", e);
			return null;
		}
		Preferences node = serversNode().node(symbolicName);
		String username = node.get(USERNAME, "");
		return new NamedServerDetails(symbolicName, node.get(URL, ""), username, node.get(PASSWORD, ""),
				node.getInt(TIMEOUT_SECONDS, 30), node.getBoolean(ENABLED, true),
				node.get(PRE_COMMIT_BRANCH, "__precommit__" + username));
	}

	/** Returns all servers, ordered by name. */
	public List<NamedServerDetails> getServers() {
		List<NamedServerDetails> servers = new ArrayList<>();
		try {
			for (String name : serversNode().childrenNames()) {
				servers.add(getServer(name));
			}
		} catch (BackingStoreException e) {
			LOGGER.error("Could not read the Melnevo servers", e);
		}
		servers.sort(Comparator.comparing(NamedServerDetails::getSymbolicName));
		return servers;
	}

	/** Adds the server, or replaces the one with the same name, and saves the preferences. */
	public void putServer(NamedServerDetails server) throws BackingStoreException {
		Preferences node = serversNode().node(server.getSymbolicName());
		node.put(URL, server.getUrl());
		node.put(USERNAME, server.getUsername());
		node.put(PASSWORD, server.getPassword());
		node.putInt(TIMEOUT_SECONDS, server.getTimeoutSeconds());
		node.putBoolean(ENABLED, server.isEnabled());
		node.put(PRE_COMMIT_BRANCH, server.getPreCommitBranch());
		node.flush();
	}

	/** Removes the server with the given name and saves the preferences. */
	public void removeServer(String symbolicName) throws BackingStoreException {
		Preferences servers = serversNode();
		if (servers.nodeExists(symbolicName)) {
			servers.node(symbolicName).removeNode();
			servers.flush();
		}
	}

	private static Preferences serversNode() {
		return InstanceScope.INSTANCE.getNode("com.melnevo.ide").node("servers");
	}
}

package com.melnevo.ide.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Last known reachability per server (by symbolic name). A server that became unreachable is
 * temporarily disabled for {@link #DISABLE_MILLIS}, so that not every request waits for a timeout.
 */
public class MelnevoServerStatus {

	/** How long a server stays disabled after it was found unreachable. */
	private static final long DISABLE_MILLIS = 30_000;

	private static final MelnevoServerStatus INSTANCE = new MelnevoServerStatus();

	/** Time at which each unreachable server was last found unreachable. */
	private final Map<String, Long> unreachableSince = new ConcurrentHashMap<>();

	/** Returns the singleton. */
	public static MelnevoServerStatus getInstance() {
		return INSTANCE;
	}

	/**
	 * Sets the status of the server. No API version is tracked here (nothing sets one), so only
	 * the status changes.
	 */
	public void setStatusAndKeepApiVersion(String symbolicServerName, EMelnevoServerStatus status) {
		if (status == EMelnevoServerStatus.UNREACHABLE) {
			unreachableSince.put(symbolicServerName, System.currentTimeMillis());
		} else {
			unreachableSince.remove(symbolicServerName);
		}
	}

	/** Returns whether the server was found unreachable within the last {@link #DISABLE_MILLIS}. */
	public boolean isTemporarilyDisabled(String symbolicServerName) {
		Long since = unreachableSince.get(symbolicServerName);
		return since != null && System.currentTimeMillis() - since < DISABLE_MILLIS;
	}
}

/*
 * Keeps the last reported state of each server in memory and logs every change. Both methods
 * synchronize on the instance. Two server objects count as the same key when their symbolic names
 * are equal.
 */
package com.melnevo.ide.commons.servers.services.impl;

import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Keeps the server states in memory, keyed by the servers' symbolic names. */
public class ServerStateBroadcastService implements IServerStateBroadcastService {

	private static final Logger LOGGER = LogManager.getLogger();

	private final Map<NamedServerDetails, EMelnevoServerState> states = new HashMap<>();

	@Override
	public synchronized EMelnevoServerState getServerState(NamedServerDetails server) {
		return states.get(server);
	}

	@Override
	public synchronized void updateServerState(NamedServerDetails server, EMelnevoServerState state) {
		EMelnevoServerState previous = states.put(server, state);
		// Enum constants can be compared by identity. The first report for a server is logged as a
		// change from null.
		if (previous != state) {
			LOGGER.info("State of server {} changed from {} to {}", server, previous, state);
		}
	}
}

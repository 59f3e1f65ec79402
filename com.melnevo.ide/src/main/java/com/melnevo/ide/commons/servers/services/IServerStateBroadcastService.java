package com.melnevo.ide.commons.servers.services;

import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;

/** Keeps the last known state of each server. */
public interface IServerStateBroadcastService extends IPluginService {

	/** Returns the last known state of the server, or null if none is known yet. */
	EMelnevoServerState getServerState(NamedServerDetails server);

	/** Records the current state of the server. */
	void updateServerState(NamedServerDetails server, EMelnevoServerState state);
}

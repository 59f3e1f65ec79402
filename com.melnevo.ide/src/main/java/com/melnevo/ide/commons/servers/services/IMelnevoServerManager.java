package com.melnevo.ide.commons.servers.services;

import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.servers.NamedServerDetails;

import java.util.Collection;

/** Gives access to the configured Melnevo servers. */
public interface IMelnevoServerManager extends IPluginService {

	/** Returns the server with the given symbolic name, or null if there is none. */
	NamedServerDetails getServer(String symbolicName);

	/** Returns all configured servers. */
	Collection<NamedServerDetails> getServers();
}

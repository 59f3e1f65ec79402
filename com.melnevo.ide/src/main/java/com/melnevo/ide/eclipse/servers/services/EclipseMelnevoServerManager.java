/*
 * Delegates both lookups to the shared connection registry, fetching the registry on every call,
 * so the results follow its current configuration.
 */
package com.melnevo.ide.eclipse.servers.services;

import com.melnevo.ide.client.MelnevoConnectionRegistry;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;

import java.util.Collection;

/** Hands out the servers configured in the {@link MelnevoConnectionRegistry}. */
public class EclipseMelnevoServerManager implements IMelnevoServerManager {

    @Override
    public NamedServerDetails getServer(String symbolicName) {
        // Returns null when no server with that symbolic name is configured.
        return MelnevoConnectionRegistry.getInstance().getServer(symbolicName);
    }

    @Override
    public Collection<NamedServerDetails> getServers() {
        return MelnevoConnectionRegistry.getInstance().getServers();
    }
}

/*
 * Builds a link to a finding's detail page on a server, after checking that the finding's remote
 * resource belongs to that same server.
 */
package com.melnevo.ide.commons.findings;

import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.index.utils.LinkCreationUtils;

import java.net.URI;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** Utility class for creating URIs to a finding. */
public class FindingUris {

    /** Creates a URI pointing to the given finding on the given server. */
    public static URI createUri(Finding finding, NamedServerDetails server) {
        RemoteResourceReference remoteResource = finding.getRemoteResource();
        // The remote reference's server id must equal the server's symbolic name; otherwise an
        // IllegalArgumentException names both values.
        if (!remoteResource.getServerId().equals(server.getSymbolicName())) {
            throw new IllegalArgumentException(
                    String.format("Server ID mismatch: %s vs. %s", remoteResource.getServerId(),
                            server.getSymbolicName()));
        }

        // Stays null when the remote reference has no branch; with a branch, it points at that
        // branch's latest commit.
        CommitDescriptor commit = null;
        if (remoteResource.getBranch().isPresent()) {
            commit = CommitDescriptor.latestOnBranch(remoteResource.getBranch().get());
        }

        return URI.create(LinkCreationUtils
                .createFindingsDetailLink(server.getUrl(), remoteResource.getMelnevoProject(), finding.getId(),
                        commit));
    }

}

package com.melnevo.ide.commons.mappings;

import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.util.UriPathUtils;

import java.net.URI;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** Utility class for creating URIs to a resource on a Melnevo server. */
public class MappingUris {

    /**
     * Creates the URI of the given file ({@code <url>/code.html#code/<project>/<path>}) or folder
     * ({@code <url>/findings.html#findings/<project>/<path>}) on the server, followed by {@code ?t=<latest commit>}
     * when the reference has a branch.
     */
    public static URI createUri(RemoteResourceReference resource, NamedServerDetails server) {
        String page = resource.isFolder() ? "/findings.html#findings/" : "/code.html#code/";
        String link = server.getUrl() + page + resource.getMelnevoProject() + "/"
                + UriPathUtils.toRelativeUriPath(resource.getUniformPath().toString());
        if (resource.getBranch().isPresent()) {
            link += "?t=" + CommitDescriptor.latestOnBranch(resource.getBranch().get()).toServiceCallFormat();
        }
        return URI.create(link).normalize();
    }
}

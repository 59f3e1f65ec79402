package com.melnevo.index.utils;

import java.net.URI;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** Creates links into the web UI of a Melnevo server. */
public class LinkCreationUtils {

	/**
	 * Returns the link to the details page of a finding:
	 * {@code <serverUrl>/findings.html#details/<project>/?id=<findingId>[&t=<commit>]}; the commit may be null.
	 */
	public static String createFindingsDetailLink(String serverUrl, String project, String findingId,
			CommitDescriptor commit) {
		String link = serverUrl + "/findings.html#details/" + project + "/?id=" + findingId;
		if (commit != null) {
			link += "&t=" + commit.toServiceCallFormat();
		}
		// Normalized like the link that FindingsMarkerUtils builds by hand.
		return URI.create(link).normalize().toString();
	}
}

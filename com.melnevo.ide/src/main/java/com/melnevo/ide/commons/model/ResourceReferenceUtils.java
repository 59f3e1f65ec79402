package com.melnevo.ide.commons.model;

import com.google.common.base.Splitter;

import java.net.URI;

/** Utility methods for {@link ResourceReference}s and their URIs. */
public class ResourceReferenceUtils {

	/** Returns the decoded, non-empty segments of the URI's path. */
	public static Iterable<String> getPathSegments(URI uri) {
		return Splitter.on('/').omitEmptyStrings().split(uri.getPath());
	}

	/**
	 * Returns the decoded path of the target relative to the base, e.g. {@code src/A.java} for base {@code file:/p/}
	 * and target {@code file:/p/src/A.java}. The target must be at or below the base.
	 */
	public static String create(ResourceReference base, ResourceReference target) {
		return base.toUri().relativize(target.toUri()).getPath();
	}
}

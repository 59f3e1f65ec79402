package com.melnevo.ide.commons.util;

import com.google.common.base.CharMatcher;

import java.net.URI;
import java.net.URISyntaxException;

/** Utility methods for the paths of URIs. */
public class UriPathUtils {

	/**
	 * Turns a relative file path into a percent-encoded relative URI path without a leading slash, e.g.
	 * {@code src\my file.txt} into {@code src/my%20file.txt}, so that it can be resolved against a folder's URI.
	 */
	public static String toRelativeUriPath(String relativePath) {
		String path = CharMatcher.is('/').trimLeadingFrom(relativePath.replace('\\', '/'));
		try {
			return new URI(null, null, path, null).getRawPath();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Not a valid relative path: " + relativePath, e);
		}
	}
}

package com.melnevo.ide.commons.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Uniquely identifies a resource, for example a particular folder or file, by its absolute, hierarchical URI.
 */
public final class ResourceReference {

	private final URI uri;

	/**
	 * @param file a valid URI to a file
	 */
	public static ResourceReference forFile(URI file) {
		// A trailing slash on the URI path is the only thing that marks a folder, and isFolder
		// relies on it. For example, file:/a/b.txt is a file and file:/a/b/ is a folder.
		Preconditions.checkArgument(!file.getPath().endsWith("/"), "File URIs must not end in a slash: %s", file);
		return new ResourceReference(file);
	}

	/**
	 * @param file a valid path to a file
	 */
	private static ResourceReference forFile(Path file) {
		// These Path and File overloads are private and throw. Callers must pass a URI, so the
		// trailing slash alone decides between file and folder.
		throw new UnsupportedOperationException("Deliberately not provided");
	}

	/**
	 * @param file a valid path to a file
	 */
	private static ResourceReference forFile(File file) {
		throw new UnsupportedOperationException("Deliberately not provided");
	}

	/**
	 * @param folder a valid URI to a folder, which is indicated by a trailing slash. See {@link
	 *               #ensurePathHasTrailingSlash(URI)}.
	 */
	public static ResourceReference forFolder(URI folder) {
		Preconditions.checkArgument(folder.getPath().endsWith("/"), "Folder URIs must end in a slash: %s", folder);
		return new ResourceReference(folder);
	}

	/**
	 * @param folder a valid path to a folder
	 */
	private static ResourceReference forFolder(Path folder) {
		throw new UnsupportedOperationException("Deliberately not provided");
	}

	/**
	 * @param folder a valid path to a folder
	 */
	private static ResourceReference forFolder(File folder) {
		throw new UnsupportedOperationException("Deliberately not provided");
	}

	private ResourceReference(URI uri) {
		// This dereferences uri, so a null argument fails here with NullPointerException, before
		// requireNonNull is reached. Relativize and getPath in this class depend on the URI being
		// absolute and hierarchical.
		Preconditions.checkArgument(uri.isAbsolute(), "URI must be absolute: %s", uri);
		Preconditions.checkArgument(!uri.isOpaque(), "URI must be hierarchical: %s", uri);
		this.uri = Objects.requireNonNull(uri);
	}

	/**
	 * Ensures that the given URI's path has a trailing slash to indicate that it refers to a folder and not a file.
	 *
	 * @return another URI with a trailing slash in the {@link URI#getPath() path}.
	 */
	public static URI ensurePathHasTrailingSlash(URI uri) {
		try {
			// Scheme, user info, host, port, query and fragment are carried over unchanged. Only
			// the path is rebuilt.
			return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(),
					StringUtils.ensureEndsWith(uri.getPath(), "/"), uri.getQuery(), uri.getFragment());
		} catch (URISyntaxException e) {
			throw new AssertionError("Cannot happen when 'uri' is syntactically correct", e);
		}
	}

	/**
	 * @return whether this URI refers to a folder or a file.
	 */
	public boolean isFolder() {
		return uri.getPath().endsWith("/");
	}

	/**
	 * Checks if this resource is at or below the given one. Only compares syntactically and does not require the local
	 * file system to support symbolic links or similar.
	 */
	public boolean isAtOrBelow(ResourceReference other) {
		// URI.relativize returns its argument unchanged when other's path is not a prefix of this
		// path, or when scheme or authority differ. For example, other file:/a/ and this
		// file:/a/b.txt give b.txt, so the result is true. Equal URIs give an empty URI, which
		// also counts as at or below.
		URI relativizedUri = other.uri.relativize(uri);
		return !relativizedUri.equals(uri);
	}

	public URI toUri() {
		return uri;
	}

	/**
	 * Returns a path.
	 *
	 * @throws IllegalStateException if not a local path.
	 */
	public Path toPath() {
		// Only the file scheme is accepted, so Paths.get is never asked to resolve a URI with a
		// different scheme.
		Preconditions.checkState(hasPath(), "URI must use 'file' scheme: %s", uri);
		return Paths.get(uri);
	}

	/**
	 * Whether this points to a local location.
	 */
	public boolean hasPath() {
		return "file".equalsIgnoreCase(uri.getScheme());
	}

	/**
	 * Returns the file extension if one can be found. The extension consists of the part of this resource after the
	 * last "."; the extension does not include the ".".
	 */
	public Optional<String> getExtension() {
		if (isFolder()) {
			return Optional.empty();
		}

		Iterable<String> pathSegments = ResourceReferenceUtils.getPathSegments(uri);
		// If the path has no segments, the result is empty instead of an exception.
		return Optional.ofNullable(Iterables.getLast(pathSegments, null))
				.map(FileSystemUtils::getFileExtension);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(uri);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		ResourceReference that = (ResourceReference) other;
		return Objects.equals(uri, that.uri);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * Converts this reference to a user-friendly display string. The format of the string is for example suitable for
	 * showing within the IDE. This function converts resources that use the 'file' scheme to their {@link Path}
	 * equivalent, but leaves other resources unchanged, using their {@link URI#toString()} representation, instead.
	 */
	public String toDisplayString() {
		if (hasPath()) {
			return toPath().toString();
		}
		return uri.toString();
	}

	/**
	 * Like {@link #toDisplayString()}, but only returns a short version of it. For file-based resources, that is the
	 * file name. For remote resources, this is the complete URI.
	 */
	public String toShortDisplayString() {
		if (hasPath()) {
			return toPath().getFileName().toString();
		}
		return uri.toString();
	}
}

// Stand-in written for this project from its callers; it replaces the maker's library, which cannot be had.
package org.solmerio.lib.commons.uniformpath;

import com.google.common.collect.ImmutableList;

/** A path of '/'-separated segments in a Melnevo project; create one with {@link UniformPathCompatibilityUtil}. */
public final class UniformPath {

	private final ImmutableList<String> segments;

	UniformPath(ImmutableList<String> segments) {
		this.segments = segments;
	}

	/**
	 * Returns whether this is a path of the code tree. Paths of the other trees start with a segment
	 * enclosed in dashes, such as "-architectures-".
	 */
	public boolean isCodePath() {
		if (segments.isEmpty()) {
			return true;
		}
		String first = segments.get(0);
		return !(first.length() > 1 && first.startsWith("-") && first.endsWith("-"));
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof UniformPath && segments.equals(((UniformPath) other).segments);
	}

	@Override
	public int hashCode() {
		return segments.hashCode();
	}

	/** Returns the path, e.g. "src/main/A.java"; the root is "". */
	@Override
	public String toString() {
		return String.join("/", segments);
	}
}

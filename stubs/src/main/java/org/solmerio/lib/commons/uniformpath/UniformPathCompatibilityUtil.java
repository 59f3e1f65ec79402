// Stand-in written for this project from its callers; it replaces the maker's library, which cannot be had.
package org.solmerio.lib.commons.uniformpath;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

/** Converts the plain string paths of the service DTOs into {@link UniformPath}s. */
public class UniformPathCompatibilityUtil {

	/** Converts a '/'-separated path; empty segments (leading, trailing or doubled '/') are dropped. */
	public static UniformPath convert(String path) {
		return new UniformPath(ImmutableList.copyOf(Splitter.on('/').omitEmptyStrings().split(path)));
	}
}

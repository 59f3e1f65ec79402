// Stand-in written for this project from its callers; it replaces the maker's library, which cannot be had.
package org.solmerio.lib.commons.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Helpers for '/'-separated paths and streams. */
public class FileSystemUtils {

	/** Joins two paths with exactly one '/'; an empty part yields the other part unchanged. */
	public static String concatenatePaths(String first, String second) {
		if (first.isEmpty()) {
			return second;
		}
		if (second.isEmpty()) {
			return first;
		}
		return first.replaceAll("/+$", "") + "/" + second.replaceAll("^/+", "");
	}

	/** Returns the part of the name after the last '.', or null if the name has no '.'. */
	public static String getFileExtension(String name) {
		int index = name.lastIndexOf('.');
		if (index < 0) {
			return null;
		}
		return name.substring(index + 1);
	}

	/** Reads the whole stream as UTF-8 text; the stream is not closed. */
	public static String readStream(InputStream input) throws IOException {
		return new String(input.readAllBytes(), StandardCharsets.UTF_8);
	}
}

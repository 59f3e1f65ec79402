// Stand-in written for this project from its callers; it replaces the maker's library, which cannot be had.
package org.solmerio.lib.commons.string;

import java.nio.charset.StandardCharsets;

/** String helpers. */
public class StringUtils {

	/** Returns whether the string is null or empty. */
	public static boolean isEmpty(String string) {
		return string == null || string.isEmpty();
	}

	/** Returns the UTF-8 bytes of the string. */
	public static byte[] stringToBytes(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}

	/** Returns the string with the suffix appended unless it already ends with it. */
	public static String ensureEndsWith(String string, String suffix) {
		if (string.endsWith(suffix)) {
			return string;
		}
		return string + suffix;
	}

	/** Returns the string without the prefix if it starts with it, otherwise unchanged. */
	public static String stripPrefix(String string, String prefix) {
		if (string.startsWith(prefix)) {
			return string.substring(prefix.length());
		}
		return string;
	}
}

package org.solmerio.engine.service.shared;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** URL encoding for service calls. */
public class ServiceUtils {

	/** Encodes a value of a query parameter. */
	public static String encodeQueryParameter(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/** Encodes each segment of a uniform path for use in a URL path; the '/' separators stay. */
	public static String encodeUniformPath(String uniformPath) {
		String[] segments = uniformPath.split("/", -1);
		for (int i = 0; i < segments.length; i++) {
			segments[i] = URLEncoder.encode(segments[i], StandardCharsets.UTF_8).replace("+", "%20");
		}
		return String.join("/", segments);
	}
}

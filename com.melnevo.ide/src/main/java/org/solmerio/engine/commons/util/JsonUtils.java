package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

/** Serialization of objects to JSON (Jackson). */
public class JsonUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** Serializes the object to a JSON string. */
	public static String serializeToJSON(Object object) {
		try {
			return MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Serializes the object to UTF-8 encoded JSON. */
	public static byte[] serializeToJSONByteArray(Object object) {
		try {
			return MAPPER.writeValueAsBytes(object);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}
}

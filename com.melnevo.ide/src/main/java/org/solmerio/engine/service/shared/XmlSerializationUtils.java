package org.solmerio.engine.service.shared;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/** Serialization of objects to and from XML (XStream), the format of the service calls. */
public class XmlSerializationUtils {

	/** The serializer without aliases; XStream is thread-safe once configured. */
	private static final XStream XSTREAM = createXStream(Collections.emptyMap());

	/** Serializes the object to XML. */
	public static String serializeToXML(Object object) {
		return XSTREAM.toXML(object);
	}

	/** Deserializes an object of the given class from XML. */
	public static <T> T deserializeFromXML(String xml, Class<T> resultClass) throws IOException {
		return deserialize(XSTREAM, xml, resultClass);
	}

	/** Deserializes an object of the given class from XML whose element names may be aliases of classes. */
	public static <T> T deserializeFromXMLWithAliases(String xml, Class<T> resultClass, Map<String, Class<?>> aliases)
			throws IOException {
		return deserialize(aliases.isEmpty() ? XSTREAM : createXStream(aliases), xml, resultClass);
	}

	private static <T> T deserialize(XStream xstream, String xml, Class<T> resultClass) throws IOException {
		try {
			return resultClass.cast(xstream.fromXML(xml));
		} catch (XStreamException | ClassCastException e) {
			throw new IOException("Could not deserialize " + resultClass.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	private static XStream createXStream(Map<String, Class<?>> aliases) {
		XStream xstream = new XStream();
		// Our own classes are loaded through this class loader (the plug-in's one in OSGi) and are
		// the only ones besides XStream's default types that may be deserialized.
		xstream.setClassLoader(XmlSerializationUtils.class.getClassLoader());
		xstream.allowTypesByWildcard(new String[] { "org.solmerio.**", "com.melnevo.**" });
		xstream.ignoreUnknownElements();
		aliases.forEach(xstream::alias);
		return xstream;
	}
}

package com.melnevo.ide.commons.model;

import com.google.common.base.CharMatcher;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Maps a local path prefix (relative to the IDE project's root) to a path prefix in Melnevo. Lists of mappings are
 * stored as XML: {@code <prefix-mappings><mapping localPrefix="src" melnevoPrefix="repo/src"/></prefix-mappings>}.
 */
public final class PrefixMapping {

	private final String localPrefix;
	private final String melnevoPrefix;

	/** Creates a mapping; an empty prefix stands for the root. */
	public PrefixMapping(String localPrefix, String melnevoPrefix) {
		this.localPrefix = Objects.requireNonNull(localPrefix);
		this.melnevoPrefix = Objects.requireNonNull(melnevoPrefix);
	}

	/** Returns the local prefix, relative to the IDE project's root. */
	public String getLocalPrefix() {
		return localPrefix;
	}

	/** Returns the Melnevo prefix, a uniform path. */
	public String getMelnevoPrefix() {
		return melnevoPrefix;
	}

	/**
	 * Returns the uniform path of the given path, which is relative to the project's root and starts with the local
	 * prefix: {@code src/A.java} with local prefix {@code src} and Melnevo prefix {@code repo/src} gives
	 * {@code repo/src/A.java}.
	 */
	public UniformPath makeUniformPath(String relativePath) {
		String rest = CharMatcher.is('/').trimFrom(relativePath.substring(localPrefix.length()));
		if (melnevoPrefix.isEmpty() || rest.isEmpty()) {
			return UniformPathCompatibilityUtil.convert(melnevoPrefix + rest);
		}
		return UniformPathCompatibilityUtil.convert(melnevoPrefix + "/" + rest);
	}

	/**
	 * Reads mappings from their XML form, e.g.
	 * {@code <prefix-mappings><mapping localPrefix="src" melnevoPrefix="repo/src"/></prefix-mappings>}.
	 */
	@SuppressWarnings("unchecked")
	public static List<PrefixMapping> deserialize(String xml) throws IOException {
		try {
			return (List<PrefixMapping>) createXStream().fromXML(xml);
		} catch (XStreamException | ClassCastException e) {
			throw new IOException("Malformed prefix mappings: " + xml, e);
		}
	}

	private static XStream createXStream() {
		XStream xstream = new XStream();
		xstream.allowTypes(new Class<?>[] { ArrayList.class, PrefixMapping.class });
		xstream.alias("prefix-mappings", List.class);
		xstream.alias("mapping", PrefixMapping.class);
		xstream.useAttributeFor(PrefixMapping.class, "localPrefix");
		xstream.useAttributeFor(PrefixMapping.class, "melnevoPrefix");
		return xstream;
	}

	@Override
	public int hashCode() {
		return Objects.hash(localPrefix, melnevoPrefix);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof PrefixMapping)) {
			return false;
		}
		PrefixMapping that = (PrefixMapping) other;
		return localPrefix.equals(that.localPrefix) && melnevoPrefix.equals(that.melnevoPrefix);
	}

	@Override
	public String toString() {
		return "'" + localPrefix + "' -> '" + melnevoPrefix + "'";
	}
}

// Stand-in written for this project from its callers; it replaces the maker's library, which cannot be had.
package org.solmerio.lib.commons.resources;

/** A named piece of content, e.g. a file to upload. */
public interface Resource {

	/** Returns the whole content. */
	byte[] getAsByteArray();

	/** Returns the name of the resource. */
	String getName();
}

// Stand-in written for this project from its callers; it replaces the maker's library, which cannot be had.
package org.solmerio.lib.commons.assessment;

/** The assessment colours of findings. */
public enum ETrafficLightColor {
	/** A severe finding. */
	RED,
	/** A finding of moderate severity. */
	YELLOW,
	/** No problem. */
	GREEN
}

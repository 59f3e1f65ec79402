package org.solmerio.engine.commons.findings.location;

import java.io.Serializable;

/** Location of a finding: a whole element (file), identified by its uniform path. */
public class ElementLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Uniform path of the element. */
	private final String uniformPath;

	/** Constructor. */
	public ElementLocation(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return uniformPath;
	}
}

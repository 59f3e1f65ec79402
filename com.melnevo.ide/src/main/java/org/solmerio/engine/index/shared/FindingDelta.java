package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The change of findings caused by a change of code, e.g. by uploaded pre-commit data. */
public class FindingDelta implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<TrackedFinding> addedFindings;
	private final List<TrackedFinding> findingsInChangedCode;
	private final List<TrackedFinding> removedFindings;

	/** Constructor. */
	public FindingDelta(List<TrackedFinding> addedFindings, List<TrackedFinding> findingsInChangedCode,
			List<TrackedFinding> removedFindings) {
		this.addedFindings = new ArrayList<>(addedFindings);
		this.findingsInChangedCode = new ArrayList<>(findingsInChangedCode);
		this.removedFindings = new ArrayList<>(removedFindings);
	}

	/** Returns the findings that are new. */
	public List<TrackedFinding> getAddedFindings() {
		return addedFindings;
	}

	/** Returns the existing findings in code that was changed. */
	public List<TrackedFinding> getFindingsInChangedCode() {
		return findingsInChangedCode;
	}

	/** Returns the findings that are gone. */
	public List<TrackedFinding> getRemovedFindings() {
		return removedFindings;
	}
}

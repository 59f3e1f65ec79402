package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Test coverage of the lines of one file. */
public class LineCoverageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 1-based numbers of the covered lines. */
	private final List<Integer> coveredLines;

	/** 1-based numbers of the coverable lines that are not covered. */
	private final List<Integer> uncoveredLines;

	/** Constructor. */
	public LineCoverageInfo(List<Integer> coveredLines, List<Integer> uncoveredLines) {
		this.coveredLines = new ArrayList<>(coveredLines);
		this.uncoveredLines = new ArrayList<>(uncoveredLines);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Covered: " + coveredLines + "; uncovered: " + uncoveredLines;
	}
}

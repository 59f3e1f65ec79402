package com.melnevo.ide.commons.precommit;

import com.melnevo.ide.commons.findings.Finding;

import java.util.Objects;

/** A change of a finding found by a pre-commit analysis. */
public final class FindingUpdate {

	/** The kind of change. */
	public enum EType {

		/** The finding is new in the uploaded changes. */
		ADDED,

		/** The finding is gone in the uploaded changes. */
		REMOVED,

		/** The finding is in changed code and was not fixed. */
		MISSED
	}

	private final EType type;
	private final Finding finding;

	/** Creates an update of the given type for the finding. */
	public FindingUpdate(EType type, Finding finding) {
		this.type = Objects.requireNonNull(type);
		this.finding = Objects.requireNonNull(finding);
	}

	/** Returns the kind of change. */
	public EType getType() {
		return type;
	}

	/** Returns the changed finding. */
	public Finding getFinding() {
		return finding;
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, finding);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof FindingUpdate)) {
			return false;
		}
		FindingUpdate that = (FindingUpdate) other;
		return type == that.type && finding.equals(that.finding);
	}

	@Override
	public String toString() {
		return type + ": " + finding;
	}
}

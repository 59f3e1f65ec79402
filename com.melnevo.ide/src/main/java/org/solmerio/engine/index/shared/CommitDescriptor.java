package org.solmerio.engine.index.shared;

import java.io.Serializable;

/** A commit: a branch and a timestamp on it. */
public class CommitDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Timestamp of the latest commit on a branch. */
	private static final long HEAD = Long.MAX_VALUE;

	private final String branchName;
	private final long timestamp;

	/** Constructor. */
	public CommitDescriptor(String branchName, long timestamp) {
		this.branchName = branchName;
		this.timestamp = timestamp;
	}

	/** Returns the latest commit on the given branch. */
	public static CommitDescriptor latestOnBranch(String branchName) {
		return new CommitDescriptor(branchName, HEAD);
	}

	/** Returns the branch name. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the format of the "t" option of service calls: {@code branch:timestamp} or {@code branch:HEAD}. */
	public String toServiceCallFormat() {
		return branchName + ":" + (timestamp == HEAD ? "HEAD" : String.valueOf(timestamp));
	}


	/** {@inheritDoc} */
	@Override
	public String toString() {
		return toServiceCallFormat();
	}
}

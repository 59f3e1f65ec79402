package com.melnevo.ide.commons.precommit;

import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** Where pre-commit data are uploaded to: a {@link TargetSlot} and the commit the changes are based on. */
public final class UploadTarget {

	private final TargetSlot targetSlot;
	private final CommitDescriptor baseCommit;

	/** Creates the target. */
	public UploadTarget(TargetSlot targetSlot, CommitDescriptor baseCommit) {
		this.targetSlot = Objects.requireNonNull(targetSlot);
		this.baseCommit = Objects.requireNonNull(baseCommit);
	}

	/** Returns the slot the results belong to. */
	public TargetSlot getTargetSlot() {
		return targetSlot;
	}

	/** Returns the commit the uploaded changes are based on. */
	public CommitDescriptor getBaseCommit() {
		return baseCommit;
	}

	@Override
	public String toString() {
		return targetSlot + " based on " + baseCommit;
	}
}

package com.melnevo.ide.commons.vcs;

import java.util.Optional;

/** A local working copy of a version control system. */
public interface ICheckout {

	/** Returns the branch the working copy is on, if it can be determined. */
	Optional<String> getPrimaryBranch();
}

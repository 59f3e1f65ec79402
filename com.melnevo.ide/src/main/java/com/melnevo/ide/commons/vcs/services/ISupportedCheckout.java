package com.melnevo.ide.commons.vcs.services;

import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.vcs.ICheckout;

import java.util.Optional;

/** A kind of checkout (e.g. Git) that the plug-in recognizes. */
public interface ISupportedCheckout {

	/** Returns the name of the kind of checkout, for logging. */
	String getDisplayName();

	/** Returns the checkout of this kind that holds the project, if there is one. */
	Optional<ICheckout> openCheckout(IIDEProject project);
}

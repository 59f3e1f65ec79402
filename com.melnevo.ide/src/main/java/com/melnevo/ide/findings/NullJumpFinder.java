package com.melnevo.ide.findings;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.eclipse.core.resources.IMarker;

/** A jump location finder that never jumps. */
public class NullJumpFinder implements IJumpLocationFinder {

	@Override
	public IMarker getJumpLocation() {
		return null;
	}

	@Override
	public void cleanup() {
		// nothing to clean up
	}

	@Override
	public void setLocationAdjuster(LocationAdjuster locationAdjuster) {
		// no jump to adjust
	}
}

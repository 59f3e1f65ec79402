package com.melnevo.ide.findings;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.eclipse.core.resources.IMarker;

/** Tells a {@link LoadFindingMarkersJob} where to jump in the editor when it loads a file. */
public interface IJumpLocationFinder {

	/** Returns the marker to open before the findings are reloaded, or null for no jump. */
	IMarker getJumpLocation();

	/** Called on the UI thread after the editor was opened at the jump location. */
	void cleanup();

	/** Receives the adjuster from server to local locations once the file's findings are loaded. */
	void setLocationAdjuster(LocationAdjuster locationAdjuster);
}

package com.melnevo.ide.findings;

import com.melnevo.ide.MelnevoIDEActivator;
import com.melnevo.ide.eclipse.util.swt.DisplayUtils;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.ide.commons.ui.logging.LoggingUtils;
import org.solmerio.ide.commons.ui.ui.WorkbenchUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Jumps to a clone sibling: opens its file at the sibling's server location through a temporary
 * text marker, and once the findings are loaded selects the location adjusted to the local file.
 */
public class SiblingMarkerFinder implements IJumpLocationFinder {

	private final IFile file;

	private final ElementLocation siblingLocation;

	/** The temporary marker at the server location; null when none exists. */
	private IMarker marker;

	/** Constructor. */
	public SiblingMarkerFinder(IFile file, ElementLocation siblingLocation) {
		this.file = file;
		this.siblingLocation = siblingLocation;
	}

	@Override
	public IMarker getJumpLocation() {
		try {
			marker = file.createMarker(IMarker.TEXT);
			FindingsMarkerUtils.setLocation(marker, siblingLocation);
		} catch (CoreException e) {
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
		}
		return marker;
	}

	@Override
	public void cleanup() {
		try {
			if (marker != null) {
				marker.delete();
			}
		} catch (CoreException e) {
			LoggingUtils.error(MelnevoIDEActivator.getDefault(), e);
		}
		marker = null;
	}

	@Override
	public void setLocationAdjuster(LocationAdjuster locationAdjuster) {
		ElementLocation adjusted = locationAdjuster.adjustLocation(siblingLocation);
		if (!(adjusted instanceof TextRegionLocation)) {
			return;
		}
		TextRegionLocation region = (TextRegionLocation) adjusted;
		DisplayUtils.asyncExec(display -> {
			IEditorPart editor = WorkbenchUtils.getActiveWorkbenchPage().findEditor(new FileEditorInput(file));
			if (editor instanceof ITextEditor) {
				// the raw end offset is inclusive
				((ITextEditor) editor).selectAndReveal(region.getRawStartOffset(),
						region.getRawEndOffset() + 1 - region.getRawStartOffset());
			}
		});
	}
}

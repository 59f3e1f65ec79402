package com.melnevo.ide.findings;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Handler of the Show Findings toggle command. Turning it on loads the findings of the active text
 * editor's file, or of the resource selected in a navigator; turning it off removes all findings markers,
 * and while it is off, the loading jobs do nothing.
 */
public class ShowFindingsHandler extends AbstractHandler {

	/** Toggles the command state and loads the findings when now on, or removes their markers when now off. */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		if (HandlerUtil.toggleCommandState(event.getCommand())) {
			// it was on and is now off
			FindingsMarkerUtils.removeAllMarkers(ResourcesPlugin.getWorkspace().getRoot());
			return null;
		}
		ITextEditor editor = Adapters.adapt(HandlerUtil.getActivePart(event), ITextEditor.class);
		if (editor != null) {
			LoadFindingMarkersJob.scheduleJobForEditor(editor);
			return null;
		}
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		if (selection instanceof IStructuredSelection) {
			// each job clears the markers of its project, so only one resource is loaded
			IResource resource = Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IResource.class);
			if (resource != null) {
				LoadFindingMarkersJob.schedule(resource, new NullJumpFinder());
				return null;
			}
		}
		editor = Adapters.adapt(HandlerUtil.getActiveEditor(event), ITextEditor.class);
		if (editor != null) {
			LoadFindingMarkersJob.scheduleJobForEditor(editor);
		}
		return null;
	}
}

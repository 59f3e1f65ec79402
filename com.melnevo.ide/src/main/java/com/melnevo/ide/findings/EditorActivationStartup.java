package com.melnevo.ide.findings;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Started with the workbench: loads the findings of a text editor's file whenever the editor is
 * activated, in every workbench window, and once for the editors already active at startup.
 */
public class EditorActivationStartup implements IStartup, IPartListener2, IWindowListener {

	/** Adds the listeners on the UI thread. */
	@Override
	public void earlyStartup() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		workbench.getDisplay().asyncExec(() -> {
			workbench.addWindowListener(this);
			for (IWorkbenchWindow window : workbench.getWorkbenchWindows()) {
				windowOpened(window);
				if (window.getActivePage() != null) {
					loadFindings(window.getActivePage().getActiveEditor());
				}
			}
		});
	}

	/** Loads the findings when a text editor is activated. */
	@Override
	public void partActivated(IWorkbenchPartReference partRef) {
		loadFindings(partRef.getPart(false));
	}

	/** Listens to the parts of the new window. */
	@Override
	public void windowOpened(IWorkbenchWindow window) {
		window.getPartService().addPartListener(this);
	}

	@Override
	public void windowClosed(IWorkbenchWindow window) {
		window.getPartService().removePartListener(this);
	}

	@Override
	public void windowActivated(IWorkbenchWindow window) {
		// only part activations matter
	}

	@Override
	public void windowDeactivated(IWorkbenchWindow window) {
		// only part activations matter
	}

	private static void loadFindings(Object part) {
		ITextEditor editor = Adapters.adapt(part, ITextEditor.class);
		if (editor != null) {
			LoadFindingMarkersJob.scheduleJobForEditor(editor);
		}
	}
}

// Stand-in written for this project from its callers; it replaces the maker's library, which cannot be had.
package org.solmerio.ide.commons.ui.clone;

import java.lang.reflect.InvocationTargetException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/** A read-only editor showing a {@link CompareEditorInput}, such as a {@link CloneCompareInput}. */
public class ClonePairEditor extends EditorPart {

	/** The id under which the editor is registered. */
	public static final String ID = "org.solmerio.ide.commons.ui.clone.ClonePairEditor";

	private static final Logger LOGGER = LogManager.getLogger();

	private Control contents;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (!(input instanceof CompareEditorInput)) {
			throw new PartInitException("Not a compare input: " + input);
		}
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		setTitleToolTip(input.getToolTipText());
	}

	@Override
	public void createPartControl(Composite parent) {
		CompareEditorInput input = (CompareEditorInput) getEditorInput();
		try {
			// Computes the compare result, which createContents shows.
			input.run(new NullProgressMonitor());
		} catch (InvocationTargetException e) {
			LOGGER.error("Could not compare " + input.getName(), e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		contents = input.createContents(parent);
	}

	@Override
	public void setFocus() {
		if (!((CompareEditorInput) getEditorInput()).setFocus2()) {
			contents.setFocus();
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// Read-only: nothing to save.
	}

	@Override
	public void doSaveAs() {
		// Read-only: nothing to save.
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}

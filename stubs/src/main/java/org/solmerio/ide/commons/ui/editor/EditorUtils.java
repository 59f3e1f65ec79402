// Stand-in written for this project from its callers; it replaces the maker's library, which cannot be had.
package org.solmerio.ide.commons.ui.editor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;

/** Helpers for editors. */
public class EditorUtils {

	/** Returns the workspace file shown in the editor, or null if it shows none. */
	public static IFile getEditorFile(IEditorPart editor) {
		return getEditorFile(editor.getEditorInput());
	}

	/** Returns the workspace file of the editor input, or null if it has none. */
	public static IFile getEditorFile(IEditorInput input) {
		if (input instanceof IFileEditorInput) {
			return ((IFileEditorInput) input).getFile();
		}
		return Adapters.adapt(input, IFile.class);
	}
}

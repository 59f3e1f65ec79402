// Stand-in written for this project from its callers; it replaces the maker's library, which cannot be had.
package org.solmerio.ide.commons.ui.clone;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.runtime.IProgressMonitor;

/** Compare input showing two clone instances side by side, read-only. */
public class CloneCompareInput extends CompareEditorInput {

	private final ITypedElement left;

	private final ITypedElement right;

	/** Creates the input; both sides should also be {@link org.eclipse.compare.IStreamContentAccessor}s. */
	public CloneCompareInput(ITypedElement left, ITypedElement right) {
		super(new CompareConfiguration());
		this.left = left;
		this.right = right;
		CompareConfiguration configuration = getCompareConfiguration();
		configuration.setLeftLabel(left.getName());
		configuration.setRightLabel(right.getName());
		// The clone contents are not saved back anywhere.
		configuration.setLeftEditable(false);
		configuration.setRightEditable(false);
		setTitle("Clone Compare: " + left.getName() + " - " + right.getName());
	}

	@Override
	protected Object prepareInput(IProgressMonitor monitor) {
		return new DiffNode(left, right);
	}
}

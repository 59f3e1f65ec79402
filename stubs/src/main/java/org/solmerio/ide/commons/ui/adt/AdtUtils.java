// Stand-in written for this project from its callers; it replaces the maker's library, which cannot be had.
package org.solmerio.ide.commons.ui.adt;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/** Helpers for resources of the SAP ABAP Development Tools (ADT). */
public class AdtUtils {

	/** The nature of ABAP projects of the ADT. */
	private static final String ABAP_NATURE_ID = "com.sap.adt.abapnature";

	/** Returns whether the resource belongs to an ABAP project; fails if its project is closed or missing. */
	public static boolean isAdtResource(IResource resource) throws CoreException {
		IProject project = resource.getProject();
		// The workspace root belongs to no project.
		return project != null && project.hasNature(ABAP_NATURE_ID);
	}
}

package com.melnevo.ide.commons.model;

/**
 * Represents an "IDE Project", which may be a project in IntelliJ or Eclipse. Within the project
 * {@link IPhysicalResource}-encapsulated resources can be added/modified/removed and different settings can be set.
 */
public interface IIDEProject {

	/**
	 * Returns the root directory of this project which encapsulates all underlying {@link
	 * IPhysicalResource}-encapsulated resources.
	 */
	IPhysicalResource getRootDirectory();

	/**
	 * Returns the IDE-specific value for this project. Only needed if an IDE project has to be compared against a
	 * specific IDE-value
	 */
	public default Object getProject() {
		// Null means the project has no IDE-specific value. Implementations that need such a
		// comparison override this method.
		return null;
	}
}

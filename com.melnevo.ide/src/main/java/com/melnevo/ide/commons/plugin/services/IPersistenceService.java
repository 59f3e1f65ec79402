package com.melnevo.ide.commons.plugin.services;

import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.plugin.IPluginService;

/** Loads and stores the settings of IDE projects. */
public interface IPersistenceService extends IPluginService {

	/** Returns the stored settings of the project, or null if there are none. */
	IDEProjectSettings loadSettings(IIDEProject project);

	/** Stores the settings of the project. */
	void persistSettings(IIDEProject project, IDEProjectSettings settings);
}

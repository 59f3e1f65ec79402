package com.melnevo.ide.eclipse.util;

import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.mappings.MappedResource;
import com.melnevo.ide.commons.model.PrefixMapping;

import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Converts the objects of the legacy client layer (com.melnevo.ide.client) to the commons model. */
public class LegacyConversionUtils {

	/** Returns the settings held by the project's mapping registry. */
	public static IDEProjectSettings toIdeProjectSettings(PrefixMappingRegistry registry) {
		IDEProjectSettings settings = new IDEProjectSettings();
		settings.setMelnevoServer(registry.getMelnevoServer());
		settings.setMelnevoProject(registry.getMelnevoProject());
		registry.getPrefixMappings()
				.forEach((local, melnevo) -> settings.addMapping(new PrefixMapping(local, melnevo)));
		return settings;
	}

	/** Returns the commons form of the mapped resource, without its server and branch. */
	public static MappedResource toCommonsMappedResource(com.melnevo.ide.client.MappedResource mappedResource) {
		return new MappedResource(mappedResource.getProjectName(),
				UniformPathCompatibilityUtil.convert(mappedResource.getUniformPath()));
	}
}

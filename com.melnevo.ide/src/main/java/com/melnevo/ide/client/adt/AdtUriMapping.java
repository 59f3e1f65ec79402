package com.melnevo.ide.client.adt;

import com.melnevo.ide.client.MappedResource;
import com.melnevo.ide.client.PrefixMappingRegistry;
import com.melnevo.ide.client.ResourceMapper;
import com.melnevo.ide.client.ResourceMapperException;

import org.eclipse.core.resources.IResource;

/**
 * Maps ADT (ABAP) resources to Melnevo. Their project mirrors the object tree of the system, so the
 * path of the resource in its project is the uniform path; no prefix mapping is involved.
 */
public class AdtUriMapping {

	/**
	 * Maps the ADT resource to Melnevo on the project's default branch.
	 *
	 * @throws ResourceMapperException if the project is not mapped to a configured server
	 */
	public static MappedResource mapAdtToMelnevo(IResource resource) throws ResourceMapperException {
		PrefixMappingRegistry registry = ResourceMapper.getMappedRegistry(resource.getProject());
		return new MappedResource(resource.getProjectRelativePath().toString(), registry.getMelnevoProject(),
				registry.getBranch(), registry.getMelnevoServer());
	}
}

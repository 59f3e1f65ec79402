package com.melnevo.ide.commons.mappings;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/** A local resource mapped to its uniform path in a Melnevo project. */
public class MappedResource {

    @Nullable
    private final String projectName;

    private final UniformPath uniformPath;

    /** Creates a mapped resource; the project is null when none is configured. */
    public MappedResource(@Nullable String projectName, UniformPath uniformPath) {
        this.projectName = projectName;
        this.uniformPath = uniformPath;
    }

    /** Returns the name of the Melnevo project. */
    public String getProjectName() {
        return projectName;
    }

    /** Returns the uniform path of the resource in the Melnevo project. */
    public UniformPath getUniformPath() {
        return uniformPath;
    }

    @Override
    public String toString() {
        return projectName + ":" + uniformPath;
    }
}

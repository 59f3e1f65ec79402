package com.melnevo.ide.eclipse.vcs.subversive;

import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.eclipse.util.team.RepositoryProviderUtils;

import java.util.Optional;

import org.eclipse.core.resources.IProject;

/** An SVN working copy shared through Subversive; its branch comes from the repository URL. */
public class SubversiveCheckout implements ICheckout {

    private final IProject project;

    /** Constructor. */
    public SubversiveCheckout(IProject project) {
        this.project = project;
    }

    @Override
    public Optional<String> getPrimaryBranch() {
        return RepositoryProviderUtils.getSvnBranch(project);
    }
}

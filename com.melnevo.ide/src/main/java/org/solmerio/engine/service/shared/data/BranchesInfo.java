package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The branches of a project and which of them is the default branch. */
public class BranchesInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String defaultBranchName;
	private final List<String> branchNames;

	/** Constructor. */
	public BranchesInfo(String defaultBranchName, List<String> branchNames) {
		this.defaultBranchName = defaultBranchName;
		this.branchNames = new ArrayList<>(branchNames);
	}

	/** Returns the name of the default branch. */
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	/** Returns the names of all branches. */
	public List<String> getBranchNames() {
		return branchNames;
	}
}

package com.melnevo.ide.commons.plugin.services;

/** How visible a running {@link TaskBase} is to the user. */
public enum ETaskVisibility {

	/** Runs in the background; the user may look up its progress. */
	BACKGROUND,

	/** The user started it and waits for it, so its progress is shown prominently. */
	OBVIOUS
}

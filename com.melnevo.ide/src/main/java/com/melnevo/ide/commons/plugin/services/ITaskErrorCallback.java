package com.melnevo.ide.commons.plugin.services;

/** Called when a task stops without finishing its work. */
@FunctionalInterface
public interface ITaskErrorCallback {

	/** Reports the error; it is null when the task stopped without an exception (e.g. on cancellation). */
	void error(Exception e);
}

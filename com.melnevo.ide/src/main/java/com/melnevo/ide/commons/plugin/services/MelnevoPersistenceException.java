package com.melnevo.ide.commons.plugin.services;

/** Thrown when stored settings cannot be read or written. */
public class MelnevoPersistenceException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with its message and cause. */
	public MelnevoPersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}

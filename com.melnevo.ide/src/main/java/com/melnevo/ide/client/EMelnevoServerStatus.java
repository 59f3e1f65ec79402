package com.melnevo.ide.client;

/** Reachability of a Melnevo server as last seen by a service call. */
public enum EMelnevoServerStatus {

	/** The last call to the server succeeded. */
	REACHABLE,

	/** The last call to the server failed. */
	UNREACHABLE
}

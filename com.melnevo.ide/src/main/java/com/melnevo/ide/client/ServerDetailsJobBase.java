package com.melnevo.ide.client;

import com.melnevo.ide.commons.servers.NamedServerDetails;

import org.eclipse.core.runtime.jobs.Job;

/** Base class for jobs that talk to one Melnevo server. */
public abstract class ServerDetailsJobBase extends Job {

	/** The server the job works with. */
	protected final NamedServerDetails serverDetails;

	/** Constructor. */
	public ServerDetailsJobBase(String name, NamedServerDetails serverDetails) {
		super(name);
		this.serverDetails = serverDetails;
	}
}

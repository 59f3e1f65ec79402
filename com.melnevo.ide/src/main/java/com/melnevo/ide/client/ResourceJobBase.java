package com.melnevo.ide.client;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/** Base class for jobs that work on one workspace resource, which is also the job's scheduling rule. */
public abstract class ResourceJobBase extends Job {

	/** The resource the job works on. */
	protected final IResource resource;

	/** Constructor. */
	public ResourceJobBase(String name, IResource resource) {
		super(name);
		this.resource = resource;
		setRule(resource);
	}

	/** Schedules the job after cancelling the jobs still queued for the same resource, which it supersedes. */
	protected static void schedule(ResourceJobBase job) {
		Job.getJobManager().cancel(job.resource);
		job.schedule();
	}

	/** Jobs belong to the family of their resource. */
	@Override
	public boolean belongsTo(Object family) {
		return resource.equals(family);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			doJob();
			return Status.OK_STATUS;
		} catch (CoreException e) {
			return e.getStatus();
		}
	}

	/** Does the work of the job. */
	protected abstract void doJob() throws CoreException;
}

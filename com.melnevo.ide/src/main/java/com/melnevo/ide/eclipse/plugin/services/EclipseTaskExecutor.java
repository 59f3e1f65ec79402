package com.melnevo.ide.eclipse.plugin.services;

import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.plugin.services.TaskBase;

import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs each task as an Eclipse job, shown with a progress dialog if it is {@link ETaskVisibility#OBVIOUS}. A task
 * supersedes the unfinished ones with an equal subject: they are asked to cancel.
 */
public class EclipseTaskExecutor implements ITaskExecutor {

    @Override
    public void execute(TaskBase task) {
        Job job = new Job(task.getName()) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                task.execute();
                return task.isCancelRequested() ? Status.CANCEL_STATUS : Status.OK_STATUS;
            }

            @Override
            protected void canceling() {
                task.requestCancel();
            }

            @Override
            public boolean belongsTo(Object family) {
                return Objects.equals(family, task.getSubject());
            }
        };
        job.setUser(task.getVisibility() == ETaskVisibility.OBVIOUS);
        Job.getJobManager().cancel(task.getSubject());
        job.schedule();
    }
}

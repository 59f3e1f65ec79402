package com.melnevo.ide.commons.plugin.services;

/**
 * A unit of work that the IDE's task executor runs in the background. A task may be asked to cancel; it checks
 * {@link #isCancelRequested()} and stops early.
 */
public abstract class TaskBase {

	private final Object subject;
	private final String name;
	private final ETaskVisibility visibility;
	private volatile boolean cancelRequested;

	/** Creates a background task working on the given subject (e.g. a resource path or a finding). */
	protected TaskBase(Object subject, String name) {
		this(subject, name, ETaskVisibility.BACKGROUND);
	}

	/** Creates a task working on the given subject with the given visibility. */
	protected TaskBase(Object subject, String name, ETaskVisibility visibility) {
		this.subject = subject;
		this.name = name;
		this.visibility = visibility;
	}

	/** Returns what the task works on; tasks with equal subjects do the same kind of work on the same thing. */
	public Object getSubject() {
		return subject;
	}

	/** Returns the name shown to the user. */
	public String getName() {
		return name;
	}

	/** Returns how visible the task is to the user. */
	public ETaskVisibility getVisibility() {
		return visibility;
	}

	/** Asks the task to stop as soon as possible. */
	public void requestCancel() {
		cancelRequested = true;
	}

	/** Returns whether the task was asked to stop. */
	public boolean isCancelRequested() {
		return cancelRequested;
	}

	/** Runs the task in the calling thread; called by the task executor. */
	public final void execute() {
		run();
	}

	/** Does the task's work. */
	protected abstract void run();

	@Override
	public String toString() {
		return name + " (" + subject + ")";
	}
}

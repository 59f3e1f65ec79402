package com.melnevo.ide.commons.plugin.services;

import com.melnevo.ide.commons.plugin.IPluginService;

/** Runs tasks in the background of the IDE. */
public interface ITaskExecutor extends IPluginService {

	/** Starts the given task. */
	void execute(TaskBase task);
}

package com.melnevo.ide.commons.plugin;

/** Gives access to the plug-in's services. */
public interface IServiceRegistry {

	/** Returns the registered service that is an instance of the given interface (or class). */
	<T extends IPluginService> T getService(Class<T> clazz);
}

package com.melnevo.ide.commons.plugin;

/** Marker interface of the services that an {@link IServiceRegistry} holds. */
public interface IPluginService {
	// Marker only: each service defines its own methods.
}

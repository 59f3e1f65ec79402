package com.melnevo.ide.commons.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds service instances and finds them by the interfaces they implement. */
public class ServiceRegistry implements IServiceRegistry {

	/** In registration order, so the first registered match wins. */
	private final List<IPluginService> services = new CopyOnWriteArrayList<>();

	/** Registers the given service under every interface (and class) it implements. */
	public void registerService(IPluginService service) {
		services.add(service);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws IllegalArgumentException if no registered service implements it
	 */
	@Override
	public <T extends IPluginService> T getService(Class<T> clazz) {
		for (IPluginService service : services) {
			if (clazz.isInstance(service)) {
				return clazz.cast(service);
			}
		}
		throw new IllegalArgumentException("No service registered for " + clazz.getName());
	}
}

package com.melnevo.ide.commons.client;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Helpers for calling Melnevo services. */
public class ServiceCallUtils {

	/** A service call. */
	@FunctionalInterface
	public interface IServiceCall<T> {

		/** Performs the call. */
		T call() throws ServiceCallException;
	}

	/** Performs the call every interval until it gives a value, and returns that value. */
	public static <T> T pollRepeatedly(IServiceCall<Optional<T>> call, long interval, TimeUnit unit)
			throws ServiceCallException, InterruptedException {
		Optional<T> result = call.call();
		while (!result.isPresent()) {
			unit.sleep(interval);
			result = call.call();
		}
		return result.get();
	}
}

/*
 * Adapts log4j to the ILogger interface for code that does not depend on the IDE. One anonymous
 * ILogger forwards each of its eight methods to the same-level method of a single class-wide log4j
 * Logger. getLogger hands out that shared instance.
 */
package com.melnevo.ide.commons.plugin.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.logging.ILogger;

/** Gives IDE-independent code a logger of the plug-in. */
public class PluginLogger {

	/**
	 * Without arguments LogManager names the logger after this class, so all messages share that
	 * one logger name.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	private static final ILogger INSTANCE = new ILogger() {

		@Override
		public void debug(Object message) {
			LOGGER.debug(message);
		}

		@Override
		public void debug(Object message, Throwable throwable) {
			LOGGER.debug(message, throwable);
		}

		@Override
		public void info(Object message) {
			LOGGER.info(message);
		}

		@Override
		public void info(Object message, Throwable throwable) {
			LOGGER.info(message, throwable);
		}

		@Override
		public void warn(Object message) {
			LOGGER.warn(message);
		}

		@Override
		public void warn(Object message, Throwable throwable) {
			LOGGER.warn(message, throwable);
		}

		@Override
		public void error(Object message) {
			LOGGER.error(message);
		}

		@Override
		public void error(Object message, Throwable throwable) {
			LOGGER.error(message, throwable);
		}
	};

	/** Returns the logger, which writes to log4j. */
	public static ILogger getLogger() {
		// Every caller gets the same instance; callers are not told apart in the logger name.
		return INSTANCE;
	}
}

/*
 * Holds one shared java.util.logging logger named after this package, so all callers log through
 * the same handlers.
 */
package com.fenreren.testsuite;

import java.util.logging.Logger;

/**
 * The {@link TestSuiteLogger} holds the program's one logger.
 */
public class TestSuiteLogger {

	/** The program's logger, named after the package */
	private static final Logger LOGGER = Logger.getLogger(TestSuiteLogger.class.getPackageName());

	/**
	 * Give the program's logger
	 * @return the logger named after the package
	 */
	public static Logger getLogger() {
		return LOGGER;
	}
}

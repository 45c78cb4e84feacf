/*
 * Defines the callbacks that a report format implements. TestSuite drives them in a fixed order:
 * open once; then, for each test run, prepareTestBeforeRunning followed by exactly one of the
 * three entry methods; then close once. A retried test produces a second prepare and entry pair
 * under the same test name. The suite passes itself in so that a report can read the options and
 * counters. When an entry method is called, those counters already include the run being reported,
 * so an implementation must not count that run again.
 */
package com.fenreren.testsuite.report;

import com.fenreren.testsuite.TestSuite;

/**
 * A {@link Report} receives the result of each test of a {@link TestSuite} run and writes
 * them in its own output format.
 */
public abstract class Report {

	/** The test suite being reported (gives access to its options and statistics) */
	protected TestSuite testSuite;

	/**
	 * Public {@link Report} constructor
	 * @param testSuite contain the current testSuite
	 */
	public Report(TestSuite testSuite) {
		// Only a reference is kept, so every read of the getters sees the counters as they stand
		// at that moment rather than at construction.
		this.testSuite = testSuite;
	}

	/**
	 * Start the report, before any test runs.
	 */
	public abstract void open();

	/**
	 * End the report, after the last test, with the final statistics.
	 */
	public abstract void close();

	/**
	 * Add the entry of a test whose state is unknown (it could not be run).
	 * @param hostname the host name to display in the report
	 * @param currentTestName the current relative test name
	 * @param output the test output
	 * @param isExcluded if the test is excluded it is not counted in the final statistics
	 * @param isTriedAgain if the test is a retry it is not counted again in the final statistics
	 */
	public abstract void newUnknownEntry(String hostname, String currentTestName, String output,
			boolean isExcluded, boolean isTriedAgain);

	/**
	 * Add the entry of a failed test.
	 * @param hostname the host name to display in the report
	 * @param currentTestName the current relative test name
	 * @param output the test output
	 * @param isExcluded if the test is excluded it is not counted in the final statistics
	 * @param isTriedAgain if the test is a retry it is not counted again in the final statistics
	 */
	public abstract void newFailureEntry(String hostname, String currentTestName, String output,
			boolean isExcluded, boolean isTriedAgain);

	/**
	 * Add the entry of a successful test.
	 * @param hostname the host name to display in the report
	 * @param currentTestName the current relative test name
	 * @param output the test output
	 * @param isExcluded if the test is excluded it is not counted in the final statistics
	 * @param isTriedAgain if the test is a retry it is not counted again in the final statistics
	 */
	public abstract void newSuccessEntry(String hostname, String currentTestName, String output,
			boolean isExcluded, boolean isTriedAgain);

	/**
	 * Prepare the report of a test right before it runs (its result directory, its timer).
	 * @param testName the test name
	 */
	public abstract void prepareTestBeforeRunning(String testName);
}

/*
 * Parses the command line once, in the constructor, into the report name, product name, excluded
 * test names, retry flag and suite directory, and answers the suite's queries about them. Flags
 * may come in any order. Any argument that is not a recognized flag becomes the suite directory,
 * and the last such argument wins.
 */
package com.fenreren.testsuite;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The {@link TestSuiteOptions} hold the command line of a run:
 * <code>[-report NAME] [-product NAME] [-exclude TEST]... [-retry] SUITE_DIR</code>
 */
public class TestSuiteOptions {

	/** Report name flag */
	private static final String REPORT_FLAG = "-report";

	/** Product name flag */
	private static final String PRODUCT_FLAG = "-product";

	/** Excluded test flag (may repeat) */
	private static final String EXCLUDE_FLAG = "-exclude";

	/** Retry flag */
	private static final String RETRY_FLAG = "-retry";

	/** Report name used when none is given */
	private static final String DEFAULT_REPORT_NAME = "report";

	/** The report file name, without extension */
	private String reportName = DEFAULT_REPORT_NAME;

	/** The tested product name, null for the suite directory's own name */
	private String productName;

	/** The suite directory name as given, null when missing */
	private String testsuiteDirName;

	/** The names of the excluded tests */
	private Set<String> excludedTests = new HashSet<>();

	/** Whether a test that did not succeed runs once more */
	private boolean retry;

	/**
	 * Read the options from the command line arguments
	 * @param args the command line arguments
	 */
	public TestSuiteOptions(String[] args) {
		// A flag's value is consumed inside its branch through args[++i], so that value is never
		// read again as a flag or as the directory.
		for (int i = 0; i < args.length; i++) {
			// A flag that takes a value needs one after it; else it is read as the suite directory.
			boolean hasValue = i + 1 < args.length;
			// Example: "-report x dir" sets the report name to x and the directory to dir, while a
			// trailing "-report" fails hasValue and is taken as the directory.
			if (hasValue && REPORT_FLAG.equals(args[i])) {
				this.reportName = args[++i];
			} else if (hasValue && PRODUCT_FLAG.equals(args[i])) {
				this.productName = args[++i];
			} else if (hasValue && EXCLUDE_FLAG.equals(args[i])) {
				// Repeated -exclude flags accumulate, and duplicate names collapse in the set.
				this.excludedTests.add(args[++i]);
			} else if (RETRY_FLAG.equals(args[i])) {
				// -retry takes no value, so it needs no hasValue check.
				this.retry = true;
			} else {
				// Every other argument, unknown flags included, overwrites the directory: "a b"
				// gives b.
				this.testsuiteDirName = args[i];
			}
		}
	}

	/**
	 * @return the report name, "report" by default
	 */
	public String getReportName() {
		return this.reportName;
	}

	/**
	 * @return the tested product name, by default the suite directory's own name
	 */
	public String getProductName() {
		if (this.productName == null) {
			// Normalizing the absolute path gives the real folder name even for ".": run from
			// /x/suite it gives "suite". The suite directory must be set, since new File(null)
			// throws a NullPointerException.
			return new File(this.testsuiteDirName).toPath().toAbsolutePath().normalize().toFile().getName();
		}
		return this.productName;
	}

	/**
	 * @return the suite directory name as given, null when missing
	 */
	public String getTestsuiteDirName() {
		return this.testsuiteDirName;
	}

	/**
	 * @param testName a test name
	 * @return whether that test was given with -exclude
	 */
	public boolean isExcluded(String testName) {
		// Exact, case-sensitive match on the test name without its extension.
		return this.excludedTests.contains(testName);
	}

	/**
	 * @return whether -retry was given
	 */
	public boolean isRetry() {
		return this.retry;
	}
}

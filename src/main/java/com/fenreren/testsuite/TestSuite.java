/*
 * Runs every executable regular file of a suite directory as a separate process and passes each
 * outcome to a report. main checks the command line, the constructor lists and sorts the test
 * files, and run creates and opens the report, runs each test through runTest (once more when
 * -retry is set and it did not succeed), then closes the report. runTest updates the shared
 * counters before it calls the report, because the report reads them through the getters during
 * that call. The host name and the report are only set in run, so runTest depends on run having
 * started.
 */
package com.fenreren.testsuite;

import com.fenreren.testsuite.report.JUnitReport;
import com.fenreren.testsuite.report.Report;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * The {@link TestSuite} runs each executable file of a suite directory as a test and hands
 * its result to a {@link JUnitReport}, keeping the run's statistics.
 */
public class TestSuite {

	/** The usage line printed when the suite directory is missing */
	private static final String USAGE =
			"usage: java -jar testsuite.jar [-report NAME] [-product NAME] [-exclude TEST]... [-retry] SUITE_DIR";

	/** Exit status of a wrong command line */
	private static final int USAGE_STATUS = 2;

	/** The options of the run */
	private TestSuiteOptions options;

	/** The test files of the suite, in name order */
	private File[] testFiles;

	/** The report that receives each result */
	private Report report;

	/** This machine's name, shown in the reports */
	private String hostname;

	/** Number of counted failed tests */
	private int nbFailures;

	/** Number of counted successful tests */
	private int nbSuccesses;

	/** Number of counted tests whose state is unknown */
	private int nbUnknowns;

	/** Number of excluded test runs */
	private int nbIgnored;

	/** Number of retried test runs */
	private int nbTriedAgain;

	/**
	 * Public {@link TestSuite} constructor: lists the tests of the suite directory
	 * @param options the options of the run (the suite directory must exist)
	 */
	public TestSuite(TestSuiteOptions options) {
		this.options = options;
		// Precondition: the path must name a directory, because listFiles gives null otherwise and
		// the sort below would then throw; main checks this before it constructs. The filter skips
		// subdirectories and files that are not executable.
		this.testFiles = new File(options.getTestsuiteDirName()).listFiles(
				file -> file.isFile() && file.canExecute());
		// File compares path names lexicographically, so T1.sh, T10.sh and T2.sh run in that
		// order.
		Arrays.sort(this.testFiles);
	}

	/**
	 * Start the program: run the suite given on the command line
	 * @param args the command line arguments
	 * @throws IOException if this machine's name cannot be read
	 * @throws InterruptedException if the run is interrupted while a test runs
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		TestSuiteOptions options = new TestSuiteOptions(args);
		// A missing or non-directory suite path prints the usage line to stderr and exits with
		// status 2 before any report is opened.
		if (options.getTestsuiteDirName() == null || !new File(options.getTestsuiteDirName()).isDirectory()) {
			System.err.println(USAGE);
			System.exit(USAGE_STATUS);
		}
		new TestSuite(options).run();
	}

	/**
	 * Run every test of the suite and write the reports
	 * @throws IOException if this machine's name cannot be read
	 * @throws InterruptedException if the run is interrupted while a test runs
	 */
	public void run() throws IOException, InterruptedException {
		// If the host name cannot be resolved, the run ends here, before any report exists.
		this.hostname = InetAddress.getLocalHost().getHostName();
		// The report gets this suite so it can read the options and the live counters.
		this.report = new JUnitReport(this);
		this.report.open();
		for (File testFile : this.testFiles) {
			String fileName = testFile.getName();
			int dot = fileName.lastIndexOf('.');
			// Only the last extension is dropped, and a name that starts with a dot is kept whole:
			// "T1.sh" gives "T1", "a.b.sh" gives "a.b", and ".hidden" stays ".hidden".
			String testName = dot > 0 ? fileName.substring(0, dot) : fileName;
			// Exclusion matches the name without its extension, so -exclude T2 matches T2.sh; an
			// excluded test still runs.
			boolean isExcluded = this.options.isExcluded(testName);
			// A FAILURE or UNKNOWN result leads to exactly one more run when -retry is set; the
			// retry's own result is not checked.
			if (this.runTest(testFile, testName, isExcluded, false) != JUnitReport.SUCCESS
					&& this.options.isRetry()) {
				this.runTest(testFile, testName, isExcluded, true);
			}
		}
		this.report.close();
	}

	/**
	 * Run one test, count it and report it
	 * @param testFile the test file to run
	 * @param testName the test name
	 * @param isExcluded if the test was given with -exclude
	 * @param isTriedAgain if this run is a retry
	 * @return the test result: {@link JUnitReport#SUCCESS}, FAILURE or UNKNOWN
	 * @throws InterruptedException if the run is interrupted while the test runs
	 */
	private int runTest(File testFile, String testName, boolean isExcluded, boolean isTriedAgain)
			throws InterruptedException {
		// Called before the process starts, so whatever the report sets up for this test exists
		// while the test runs.
		this.report.prepareTestBeforeRunning(testName);
		String output;
		int result;
		try {
			// The test runs with the suite directory as its working directory, and stderr is
			// merged into stdout so one stream holds all its output.
			Process process = new ProcessBuilder(testFile.getAbsolutePath())
					.directory(testFile.getParentFile()).redirectErrorStream(true).start();
			// The whole output is read to end of stream before waitFor, so the child cannot stall
			// on a full pipe; the bytes are decoded with the platform default charset.
			output = new String(process.getInputStream().readAllBytes());
			// Exit code 0 means success; any other code is a failure.
			result = process.waitFor() == 0 ? JUnitReport.SUCCESS : JUnitReport.FAILURE;
		} catch (IOException e) {
			// A process that cannot start, such as a script whose interpreter line names a missing
			// program, gives UNKNOWN with the exception message as its output; String.valueOf
			// turns a null message into "null".
			output = String.valueOf(e.getMessage());
			result = JUnitReport.UNKNOWN;
		}

		// The report reads the counters inside the entry call, so they are counted first.
		if (isTriedAgain) {
			this.nbTriedAgain++;
		} else if (isExcluded) {
			this.nbIgnored++;
		} else if (result == JUnitReport.SUCCESS) {
			this.nbSuccesses++;
		} else if (result == JUnitReport.FAILURE) {
			this.nbFailures++;
		} else {
			this.nbUnknowns++;
		}

		// The kind of entry follows the result alone; the exclusion and retry flags are passed on
		// for the report to apply.
		if (result == JUnitReport.SUCCESS) {
			this.report.newSuccessEntry(this.hostname, testName, output, isExcluded, isTriedAgain);
		} else if (result == JUnitReport.FAILURE) {
			this.report.newFailureEntry(this.hostname, testName, output, isExcluded, isTriedAgain);
		} else {
			this.report.newUnknownEntry(this.hostname, testName, output, isExcluded, isTriedAgain);
		}
		// run uses this value to decide whether to retry.
		return result;
	}

	/**
	 * @return the options of the run
	 */
	public TestSuiteOptions getOptions() {
		return this.options;
	}

	/**
	 * @return the suite directory name as given
	 */
	public String getTestsuiteDirName() {
		return this.options.getTestsuiteDirName();
	}

	/**
	 * @return the planned total of tests: the executable regular files of the suite directory
	 */
	public int getNbTests() {
		// Counts the files listed at construction, so it stays fixed no matter how many runs and
		// retries happen.
		return this.testFiles.length;
	}

	/**
	 * @return the number of counted failed tests
	 */
	public int getNbFailures() {
		return this.nbFailures;
	}

	/**
	 * @return the number of counted successful tests
	 */
	public int getNbSuccesses() {
		return this.nbSuccesses;
	}

	/**
	 * @return the number of counted tests whose state is unknown
	 */
	public int getNbUnknowns() {
		return this.nbUnknowns;
	}

	/**
	 * @return the number of excluded test runs
	 */
	public int getNbIgnored() {
		return this.nbIgnored;
	}

	/**
	 * @return the number of retried test runs
	 */
	public int getNbTriedAgain() {
		return this.nbTriedAgain;
	}
}

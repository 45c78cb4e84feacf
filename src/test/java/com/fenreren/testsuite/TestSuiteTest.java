/*
 * Drives the program end to end on temporary suites of shell scripts and checks the JUnit XML it
 * writes. It checks both the final report named by -report, written in the suite directory, and
 * the per-test report written to a folder named after each test. Each test method gets a fresh
 * directory through @TempDir, writes scripts, runs the suite through main or the constructor, then
 * parses the reports, checking counters with assertCounts and result text with resultOf. The
 * scripts need a POSIX sh, and the usage check launches a separate JVM on target/classes.
 */
package com.fenreren.testsuite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs suites of shell scripts through the program and reads back the JUnit reports it writes.
 */
class TestSuiteTest {

	/** The suite directory, made anew for each test */
	@TempDir
	Path suiteDir;

	/**
	 * The demo suite: a success, a failure printing a tab, a test that cannot start, and a
	 * file that is not executable, run through main.
	 */
	@Test
	void demoSuiteWritesFinalAndPerTestReports() throws Exception {
		this.writeDemoSuite();
		// The directory holds four files, but notes.txt is not executable, so three tests are
		// planned.
		TestSuite.main(new String[] {"-product", "Demo", "-report", "results", this.suiteDir.toString()});

		Element root = this.read("results.xml");
		// The counters in attribute order are 3 tests, 3 started, 1 failure from T2, 1 error from
		// T3, and nothing ignored or tried again.
		this.assertCounts(root, "Demo", "3", "3", "1", "1", "0", "0");
		NodeList testCases = root.getElementsByTagName("testcase");
		assertEquals(3, testCases.getLength());
		// T1's echo output is kept as system-out text.
		assertEquals("hello\n", this.resultOf(testCases.item(0), "system-out"));
		// Control characters become '*', line feeds stay
		assertEquals("a*b\nc\n", this.resultOf(testCases.item(1), "failure"));
		// T3 could not start, so its entry is an error element; resultOf itself asserts there is
		// exactly one.
		this.resultOf(testCases.item(2), "error");

		// Each per-test report counts only its own test: 1 test and 1 started, plus a failure for
		// T2 and an error for T3.
		this.assertCounts(this.read("T1/T1.xml"), "T1", "1", "1", "0", "0", "0", "0");
		this.assertCounts(this.read("T2/T2.xml"), "T2", "1", "1", "1", "0", "0", "0");
		Element unknown = this.read("T3/T3.xml");
		this.assertCounts(unknown, "T3", "1", "1", "0", "1", "0", "0");
		assertEquals(1, unknown.getElementsByTagName("testcase").getLength());
	}

	/**
	 * An excluded test runs but is not counted; with -retry each test that did not succeed
	 * runs again and is counted as tried again only.
	 */
	@Test
	void excludedAndRetriedTestsAreCountedApart() throws Exception {
		this.writeDemoSuite();
		new TestSuite(new TestSuiteOptions(new String[] {"-exclude", "T2", "-retry",
				this.suiteDir.toString()})).run();

		Element root = this.read("report.xml");
		// The product name defaults to the temp directory's name. Traced through runTest: T1
		// counts a success; T2 runs, fails and counts as ignored, then its retry counts as tried
		// again; T3 counts an error, then its retry counts as tried again. That gives 0 failures,
		// 1 error, 1 ignored and 2 tried again.
		this.assertCounts(root, this.suiteDir.getFileName().toString(), "3", "2", "0", "1", "1", "2");
		NodeList testCases = root.getElementsByTagName("testcase");
		// Only T1 and T3 appear as testcases: the excluded T2 and both retries are left out of the
		// final report.
		assertEquals(2, testCases.getLength());
		assertEquals("T1", ((Element) testCases.item(0)).getAttribute("name"));
		assertEquals("T3", ((Element) testCases.item(1)).getAttribute("name"));
		// The per-test report holds the retry of the excluded test
		this.assertCounts(this.read("T2/T2.xml"), "T2", "0", "1", "0", "0", "1", "1");
	}

	/**
	 * A report that cannot be written is logged as severe, naming the file.
	 */
	@Test
	void unwritableReportIsLogged() throws Exception {
		// A script that only exits 0, so the run has one successful test.
		this.writeScript("T1.sh", "#!/bin/sh\n");
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
		TestSuiteLogger.getLogger().addHandler(handler);
		try {
			// The report name points into a subdirectory that does not exist, so the report cannot
			// be written there; main must still return normally, or the test fails.
			TestSuite.main(new String[] {"-report", "missing/results", this.suiteDir.toString()});
		} finally {
			// Removing the handler in finally keeps it off the shared logger for later tests.
			TestSuiteLogger.getLogger().removeHandler(handler);
		}
		// StreamHandler buffers its output, so it is flushed before the captured text is read.
		handler.flush();
		assertTrue(log.toString().contains("SEVERE: Unable to write the report "
				+ this.suiteDir.resolve("missing/results.xml")));
	}

	/**
	 * A suite directory that is not a directory gives the usage line and status 2, and writes
	 * nothing.
	 */
	@Test
	void wrongSuiteDirectoryGivesUsage() throws Exception {
		// A regular file is passed as the suite directory; it is also the only file in the temp
		// directory, which the last assertion uses to show that nothing was written.
		Path notADirectory = Files.writeString(this.suiteDir.resolve("T1.sh"), "");
		// A separate JVM is needed because main calls System.exit; the classpath is resolved
		// against the working directory and expects the compiled classes under target/classes.
		Process process = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", "target/classes", TestSuite.class.getName(), notADirectory.toString()).start();

		assertEquals(2, process.waitFor());
		// Only the first six characters are compared, the start of the usage line.
		assertEquals("usage:", new String(process.getErrorStream().readAllBytes()).substring(0, 6));
		assertEquals(1, this.suiteDir.toFile().list().length);
	}

	/**
	 * Write the demo suite: T1 succeeds, T2 fails printing a tab, T3 names a missing
	 * interpreter, and notes.txt is no test
	 */
	private void writeDemoSuite() throws Exception {
		this.writeScript("T1.sh", "#!/bin/sh\necho hello\n");
		// printf writes a, a tab, b, a line feed, c and a line feed, then the script exits 1 so
		// the test fails.
		this.writeScript("T2.sh", "#!/bin/sh\nprintf 'a\\tb\\nc\\n'\nexit 1\n");
		// The interpreter line names a program that does not exist, so the process cannot start
		// and the run takes its IOException path.
		this.writeScript("T3.sh", "#!/nonexistent/sh\n");
		// Not made executable, so the suite's file filter skips it.
		Files.writeString(this.suiteDir.resolve("notes.txt"), "not a test\n");
	}

	/**
	 * Write an executable script in the suite directory
	 * @param name the file name
	 * @param text the script
	 */
	private void writeScript(String name, String text) throws Exception {
		// Marks the file executable so that the suite's filter takes it as a test.
		Files.writeString(this.suiteDir.resolve(name), text).toFile().setExecutable(true);
	}

	/**
	 * Read a report of the suite directory
	 * @param name the report's path in the suite directory
	 * @return its root element
	 */
	private Element read(String name) throws Exception {
		// Uses a default builder, which is not namespace-aware, and returns the root testsuite
		// element.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(this.suiteDir.resolve(name).toFile()).getDocumentElement();
	}

	/**
	 * Check the name and counters of a testsuite element
	 * @param root the testsuite element
	 * @param name the expected name, then the expected counters in attribute order
	 */
	private void assertCounts(Element root, String name, String tests, String started,
			String failures, String errors, String ignored, String triedAgain) {
		assertEquals(name, root.getAttribute("name"));
		assertEquals(tests, root.getAttribute("tests"));
		assertEquals(started, root.getAttribute("started"));
		assertEquals(failures, root.getAttribute("failures"));
		assertEquals(errors, root.getAttribute("errors"));
		assertEquals(ignored, root.getAttribute("ignored"));
		assertEquals(triedAgain, root.getAttribute("triedAgain"));
	}

	/**
	 * Give the text of a testcase's only result element, which must have the given tag
	 * @param testCase the testcase element
	 * @param tag the expected result tag
	 * @return the result's text
	 */
	private String resultOf(Node testCase, String tag) {
		// getElementsByTagName searches all descendants, not only the direct children.
		NodeList results = ((Element) testCase).getElementsByTagName(tag);
		assertEquals(1, results.getLength());
		return results.item(0).getTextContent();
	}
}

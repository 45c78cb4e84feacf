package com.fenreren.testsuite.report;

import com.fenreren.testsuite.TestSuite;
import com.fenreren.testsuite.TestSuiteLogger;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The {@link JUnitReport} is responsible for the generation of the structured tests report
 * in the native JUnit output format.
 * 
 */
public class JUnitReport extends Report {

	/** Failure code for a test state */
	public static final int FAILURE = 0;

	/** Unknown code for a test state */
	public static final int UNKNOWN = 1;

	/** Success code for a test state */
	public static final int SUCCESS = 2;

	/** XML files ".xml" file extension */
	public static final String XML_FILE_EXTENSION = ".xml";

	/** TestSuite XML tag name */
	private static final String TESTSUITE_TAG      = "testsuite";
	
	/** TestCase XML tag name */
	private static final String TESTCASE_TAG       = "testcase";
	
	/** Error XML tag name */
	private static final String ERROR_TAG         = "error";
	
	/** Failure XML tag name */
	private static final String FAILURE_TAG        = "failure";
	
	/** System-Out XML tag name */
	private static final String SYSTEMOUT_TAG      = "system-out";
	
	/** Name XML attribute name */
	private static final String NAME_ATTR          = "name";
	
	/** Classname XML attribute name */
	private static final String CLASSNAME_ATTR     = "classname";
	
	/** Tests number XML attribute name */
	private static final String NB_TESTS_ATTR      = "tests";
	
	/** Started Tests number XML attribute name */
	private static final String NB_STARTED_ATTR    = "started";
	
	/** Failure test number XML attribute name */
	private static final String NB_FAILURES_ATTR   = "failures";
	
	/** Errored test number XML attribute name */
	private static final String NB_ERRORS_ATTR     = "errors";
	
	/** Ignored test number XML attribute name */
	private static final String NB_IGNORED_ATTR    = "ignored";
	
	/** Retried test number XML attribute name */
	private static final String NB_TRIEDAGAIN_ATTR = "triedAgain";
	
	/** Time XML attribute name */
	private static final String TIME_ATTR          = "time";
	
	/** Timestamp XML attribute name */
	private static final String TIMESTAMP_ATTR     = "timestamp";
	
	/** Host name XML attribute name */
	private static final String HOST_ATTR          = "hostname";
	
	/** Zero XML attribute value string */
	private static final String ZERO = "0";

	/** One XML attribute value string */
	private static final String ONE = "1";
	
	/** Empty XML attribute value string */
	private static final String EMPTY = "";
	
	/** Store the output property of the transformer. The same value is used for all
	 * translations from Document to XML.
	 */
	private static final Properties DEFAULT_OUTPUT_PROPERTIES;

	static {
		// These output properties are shared by every transformer and give indented UTF-8 XML 1.0.
		DEFAULT_OUTPUT_PROPERTIES = new Properties();
		DEFAULT_OUTPUT_PROPERTIES.put(OutputKeys.INDENT, "yes");
		DEFAULT_OUTPUT_PROPERTIES.put(OutputKeys.VERSION, "1.0");
		DEFAULT_OUTPUT_PROPERTIES.put(OutputKeys.ENCODING, "UTF-8");
	}

	/** Contain the final report file name that will be written in the root XML directory */
	private String finalReportFileName;
	
	/** Contain the final report XML root element to write in it the current test reports */
	private Element finalReportRootElement;
	
	/** Contain the final report XML document used to translate it into the report XML file */
	private Document finalReportDocument;
	
	/** Contain the complete execution time */
	private double finalReportTimer;

	/** Used to generate XML Documents in order to save them as XML file */
	private DocumentBuilder xmlDocumentBuilder;
	
	/** Counter for current test execution time measurement */
	private long currentTestTimer;

	/**
	 * Public {@link JUnitReport} constructor
	 * @param testSuite contain the current testSuite (to have access to many information
	 * like statistics for instance)
	 */
	public JUnitReport(TestSuite testSuite) {
		super(testSuite);
	}

	/*
	 * (non-Javadoc)
	 * @see com.fenreren.testsuite.report.Report#open()
	 */
	@Override
	public void open() {
		// Report file name construction
		String outputName = this.testSuite.getOptions().getReportName();

		// The final report path is <suite dir>/<report name>.xml, made absolute against the
		// working directory.
		StringBuffer fileNameBuffer = new StringBuffer();
		fileNameBuffer.append(this.testSuite.getTestsuiteDirName());
		fileNameBuffer.append(File.separatorChar);
		fileNameBuffer.append(outputName);
		fileNameBuffer.append(JUnitReport.XML_FILE_EXTENSION);

		this.finalReportFileName = new File(fileNameBuffer.toString()).getAbsolutePath();
		
		// Logging...
		TestSuiteLogger.getLogger().info("Starting the test suite. Report will be output at:\n"
				+ this.finalReportFileName);

		// Document builder creation
		DocumentBuilderFactory xmlDocumentFactory = DocumentBuilderFactory.newInstance();
		try {
			// This builder is kept for the final document and for every per-test document, so open
			// must succeed before any entry is added.
			this.xmlDocumentBuilder = xmlDocumentFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException("Enable to create an XML document builder due to a parser configuration error.");
		}

		// Final report document and its root element generation (with a sub element testSuite)
		this.finalReportDocument = this.xmlDocumentBuilder.newDocument();
		String testedProduct = this.testSuite.getOptions().getProductName();
		// The root starts with tests set to the planned total and every counter at zero. Time is
		// filled in by addEntry; timestamp and hostname are set only here, empty.
		this.finalReportRootElement = this.generateHeader(this.finalReportDocument, testedProduct,
				"" + this.testSuite.getNbTests(), ZERO,
				ZERO,ZERO, ZERO, ZERO, ZERO, EMPTY, EMPTY);
		this.finalReportDocument.appendChild(this.finalReportRootElement);
	}

	/*
	 * (non-Javadoc)
	 * @see com.fenreren.testsuite.report.Report#close()
	 */
	@Override
	public void close() {
		
		// Final report statistics update
		this.updateFinalReportHeader();
		// XML file creation and writing (it will overwrite the previous final report file)
		this.writeReport(this.finalReportFileName, this.finalReportDocument);
	}

	/*
	 * (non-Javadoc)
	 * @see com.fenreren.testsuite.report.Report#newUnknownEntry(java.lang.String, java.lang.String,
	 *      java.lang.String, boolean, boolean)
	 */
	@Override
	public void newUnknownEntry(String hostname, String currentTestName, String output,
			boolean isExcluded, boolean isTriedAgain) {

		// UNKNOWN entries are written as error elements and counted under the errors attribute.
		this.addEntry(hostname, currentTestName, output, UNKNOWN, isExcluded, isTriedAgain);
	}

	/*
	 * (non-Javadoc)
	 * @see com.fenreren.testsuite.report.Report#newFailureEntry(java.lang.String, java.lang.String,
	 *      java.lang.String, boolean, boolean)
	 */
	@Override
	public void newFailureEntry(String hostname, String currentTestName, String output,
			boolean isExcluded, boolean isTriedAgain) {

		this.addEntry(hostname, currentTestName, output, FAILURE, isExcluded, isTriedAgain);
	}

	/*
	 * (non-Javadoc)
	 * @see com.fenreren.testsuite.report.Report#newSuccessEntry(java.lang.String, java.lang.String,
	 *      java.lang.String, boolean, boolean)
	 */
	@Override
	public void newSuccessEntry(String hostname, String currentTestName, String output,
			boolean isExcluded, boolean isTriedAgain) {

		this.addEntry(hostname, currentTestName, output, SUCCESS, isExcluded, isTriedAgain);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.fenreren.testsuite.report.Report#prepareTestBeforeRunning(java.lang.String)
	 */
	@Override
	public void prepareTestBeforeRunning(String testName) {
		// The test's result directory must exist before its report is written, and the timer
		// starts only after that setup.
		String testResultDir = this.getTestDirName(testName);
		this.createDirectoriesChain(testResultDir);
		this.currentTestTimer = System.currentTimeMillis();
	}	

	/**
	 * Generate the XML header structure of a JUnit report
	 * @param document the document that will handle this XML structure
	 * @param name the name of the report (usually the name of the application which
	 * runs a set of tests)
	 * @param nbTests the current number of executed tests
	 * @param nbStarted the current number of started tests
	 * @param nbFailures the current number of failed tests
	 * @param nbErrors the current number of errored tests
	 * @param nbIgnored the current number of ignored tests
	 * @param nbTriedAgain the current number of retried tests
	 * @param time the total time for the execution and reporting of the tests
	 * @param timestamp the starting time of the tests campaign
	 * @param host the current host's name 
	 * @return The {@link JUnitReport#TESTSUITE_TAG} node
	 */
	private Element generateHeader(Document document, String name, String nbTests, String nbStarted,
			String nbFailures, String nbErrors, String nbIgnored, String nbTriedAgain, 
			String time, String timestamp, String host) {
		
		Element testsuiteElement =
				document.createElement(TESTSUITE_TAG);

		// Each attribute is set exactly as given, as a string. Callers format numbers and pass ""
		// for missing values.
		testsuiteElement.setAttribute(NAME_ATTR, name);
		testsuiteElement.setAttribute(NB_TESTS_ATTR, nbTests);
		testsuiteElement.setAttribute(NB_STARTED_ATTR, nbStarted);
		testsuiteElement.setAttribute(NB_FAILURES_ATTR, nbFailures);
		testsuiteElement.setAttribute(NB_ERRORS_ATTR, nbErrors);
		testsuiteElement.setAttribute(NB_IGNORED_ATTR, nbIgnored);
		testsuiteElement.setAttribute(NB_TRIEDAGAIN_ATTR, nbTriedAgain);
		testsuiteElement.setAttribute(TIME_ATTR, time);
		testsuiteElement.setAttribute(TIMESTAMP_ATTR, timestamp);
		testsuiteElement.setAttribute(HOST_ATTR, host);

		return testsuiteElement;
	}


	/**
	 * The final report header need to be updated (test suite statistics summary).
	 * <br>The final report is updated each time a test end (to have the update
	 * remaining tests number for example).
	 */
	private void updateFinalReportHeader() {

		// Started is the sum of failures, successes and unknowns. Ignored and tried-again tests
		// only feed their own attributes.
		this.finalReportRootElement.setAttribute(NB_STARTED_ATTR,
				"" + (this.testSuite.getNbFailures() + this.testSuite.getNbSuccesses()
						+ this.testSuite.getNbUnknowns()));
		
		this.finalReportRootElement.setAttribute(NB_IGNORED_ATTR,
				"" + this.testSuite.getNbIgnored());
		
		this.finalReportRootElement.setAttribute(NB_FAILURES_ATTR,
				"" + this.testSuite.getNbFailures());
		
		// The errors attribute holds the unknown count, matching the error element written for
		// UNKNOWN results.
		this.finalReportRootElement.setAttribute(NB_ERRORS_ATTR, 
				"" + this.testSuite.getNbUnknowns());
		
		this.finalReportRootElement.setAttribute(NB_TRIEDAGAIN_ATTR, 
				"" + this.testSuite.getNbTriedAgain());
	}

	/**
	 * Add a new entry with all the relevant information in the XML report file.
	 * The current test received has finished its execution and its state (success,
	 * failure, unknown) is written in a current report and at the end of the final
	 * report. The current test total time is also added to the final report in order
	 * to give an overview of the batch execution time.
	 * @param hostname the host name to display in the final report
	 * @param currentTestName the current relative test name
	 * @param output the test output stream for displaying error in the current and 
	 * the final reports
	 * @param currentTestResult the current test result may be a failure, an unknown 
	 * or a success
	 * @param isExcluded if the test is excluded it is not counted in the final report
	 * statistics
	 * @param isTriedAgain if the test is counted twice (first time and the current
	 * one), it shall be counted only once in the final report statistics
	 */
	private void addEntry(String hostname, String currentTestName, String output,
			int currentTestResult, boolean isExcluded, boolean isTriedAgain) {
		
		// Current test report path retrieving
		String testsuiteDirName = this.testSuite.getTestsuiteDirName();
		// The per-test report goes at <suite dir>/<test>/<test>.xml, for example "out/T1/T1.xml".
		// That is the directory prepareTestBeforeRunning creates.
		String currentRelativeTestFileName = currentTestName + File.separatorChar + 
				currentTestName + XML_FILE_EXTENSION;
		String currentTestFileName = testsuiteDirName + File.separatorChar +
				currentRelativeTestFileName;
		String currentReportFileName = new File(currentTestFileName).getAbsolutePath();

		// Current test file writing
		this.generateCurrentTestReport(hostname, currentTestName, currentReportFileName,
				currentTestResult, output, isExcluded, isTriedAgain);

		// Final report update
		if (!isExcluded && !isTriedAgain) {
			this.updateFinalReportHeader();
			// The final report is rewritten in full after every counted test. If the run stops
			// early, the file on disk still reflects every test finished so far.
			this.finalReportRootElement.setAttribute(TIME_ATTR, "" + this.finalReportTimer);
			this.writeReport(this.finalReportFileName, this.finalReportDocument);
		}
	}
	
	/**
	 * Save a test report (in JUnit format) in an XML file.
	 * @param reportTestFileName the report file name to write
	 * @param xmlReport the report document to save
	 */
	private void writeReport(String reportTestFileName, Document xmlReport) {
		
	    try {
	    	// A new transformer is built for each write. The target file is overwritten, not
	    	// appended.
	    	Transformer xformer = TransformerFactory.newInstance().newTransformer();
	    	xformer.setOutputProperties(DEFAULT_OUTPUT_PROPERTIES);
	    	Result result = new StreamResult(new File(reportTestFileName));
	    	xformer.transform(new DOMSource(xmlReport), result);
	    }
	    catch (TransformerException | TransformerFactoryConfigurationError e) {
	    	TestSuiteLogger.getLogger().log(Level.SEVERE, "Unable to write the report " + reportTestFileName, e);
	    }
    }

	/**
	 * Store in the current test result folder its XML report containing its state, its
	 * execution time and output (usually the error for a failing or errored test)
	 * @param hostname the host name to display in the final report
	 * @param currentTestName the current test name to display in the current test report
	 * and the final one
	 * @param currentReportFileName the current test name report
	 * @param currentTestResult the test result can be a success, a failure or an unknown
	 * state
	 * @param output the test output (contains usually the test execution error)
	 * @param isExcluded if the test is excluded it is not counted in the final report
	 * statistics
	 * @param isTriedAgain if the test is counted twice (first time and the current
	 * one), it shall be counted only once in the final report statistics
	 */
	private void generateCurrentTestReport(String hostname, String currentTestName,
			String currentReportFileName, int currentTestResult, String output,
			boolean isExcluded, boolean isTriedAgain) {
		
		Document currentTestReport = this.xmlDocumentBuilder.newDocument();
    	// Measured from the last prepareTestBeforeRunning call, so that call must come first for
    	// each test. Example: 1500 ms elapsed gives "1.5".
    	double currentTestTotalTime = (System.currentTimeMillis() - this.currentTestTimer) / 1000.0;
    	String currentTestTotalTimeString = "" + currentTestTotalTime;
    	Element currentTestRoot = null;
    	boolean isCounted = !isExcluded && !isTriedAgain;

		switch (currentTestResult) {
		case SUCCESS:
			// Per-test counters are 0 or 1: tests is 0 when tried again, and started is always 1.
			// The timestamp is the start time in epoch milliseconds, and the time is passed as
			// ZERO and overwritten below.
			currentTestRoot = this.generateHeader(currentTestReport, currentTestName,
					(isTriedAgain ? ZERO : ONE), ONE, ZERO, ZERO, (isExcluded ? ONE : ZERO), 
					(isTriedAgain ? ONE : ZERO),
					ZERO, "" + this.currentTestTimer, hostname);
			break;
		case FAILURE:
			// Failures is 1 only when the test is counted, meaning neither excluded nor tried
			// again.
			currentTestRoot = this.generateHeader(currentTestReport, currentTestName,
					(isTriedAgain ? ZERO : ONE), ONE, (isCounted ? ONE : ZERO), ZERO,
					(isExcluded ? ONE : ZERO), (isTriedAgain ? ONE : ZERO),
					ZERO, "" + this.currentTestTimer, hostname);
			break;
		case UNKNOWN:
		// Any result code other than SUCCESS or FAILURE is reported as an error, like UNKNOWN.
		default:
			// Errors is 1 only for a counted test, the same rule failures follow above.
			currentTestRoot = this.generateHeader(currentTestReport, currentTestName,
					(isTriedAgain ? ZERO : ONE), ONE, ZERO, (isCounted ? ONE : ZERO),
					(isExcluded ? ONE : ZERO), (isTriedAgain ? ONE : ZERO),
					ZERO, "" + this.currentTestTimer, hostname);
			break;
		}
		
		currentTestReport.appendChild(currentTestRoot);
		
		// Total test time (timer - current test TimeStamp)
    	currentTestRoot.setAttribute(TIME_ATTR, currentTestTotalTimeString);
    	
		// Current test statistics (usually same as the global ones)
    	Element currentTestCase = currentTestReport.createElement(TESTCASE_TAG);
    	currentTestCase.setAttribute(CLASSNAME_ATTR, currentTestName);
    	currentTestCase.setAttribute(NAME_ATTR, currentTestName);
    	currentTestCase.setAttribute(TIME_ATTR, currentTestTotalTimeString);
    	currentTestRoot.appendChild(currentTestCase);
		
		// The output goes into a CDATA section, which cannot escape characters. Control characters
		// are therefore replaced first. A null output fails in parseSpecialChars.
		CDATASection cdata = currentTestReport.createCDATASection(this.parseSpecialChars(output));
		switch (currentTestResult) {
			case SUCCESS:
				Element currentTestSystemOut = currentTestReport.createElement(SYSTEMOUT_TAG);
				currentTestSystemOut.appendChild(cdata);
				currentTestCase.appendChild(currentTestSystemOut);
				break;
			case FAILURE:
				// Output error informations
				Element currentTestFailure = currentTestReport.createElement(FAILURE_TAG);
				currentTestFailure.appendChild(cdata);
				currentTestCase.appendChild(currentTestFailure);
				break;
			case UNKNOWN:
			default:
				Element currentTestError = currentTestReport.createElement(ERROR_TAG);
				currentTestError.appendChild(cdata);
				currentTestCase.appendChild(currentTestError);
				break;
		}
		
		this.writeReport(currentReportFileName, currentTestReport);

		// Global statistics update
		if (!isExcluded && !isTriedAgain) {
			// The final report's time attribute is set from this sum, so it must be added here,
			// before addEntry rewrites the final report. Only counted tests, not excluded or
			// tried-again ones, add their time.
			this.finalReportTimer += currentTestTotalTime;
			// The testcase node belongs to the per-test document. DOM rejects appending a node
			// owned by another document, so a deep copy is imported into the final document
			// instead.
			this.finalReportRootElement.appendChild(
					this.finalReportDocument.importNode(currentTestCase, true));
		}
	}
	
	/**
	 * Build the result directory name of a test
	 * @param testName the test name
	 * @return the test result directory name
	 */
	private String getTestDirName(String testName) {
		return this.testSuite.getTestsuiteDirName() + File.separatorChar +
				testName;
	}


	/**
	 * Parse the test output chain and replace each char under 32 (ASCII) -
	 * the output is processed as an XML CDATA chain - and replace each of them by a '*'
	 * (except line feeds and carriage returns)
	 * @param input The test output chain to format
	 * @return The test output formatted chain
	 */
	private String parseSpecialChars(String input) {
		// Each replace returns a new string, so the result is reassigned on every pass.
		String text = input;
		// Tab is replaced too; only LF and CR survive. Example: "a\tb\n" becomes "a*b\n".
		for (char c = 0; c < 32; c++) {
			if (c != '\n' && c != '\r') {
				text = text.replace(c, '*');
			}
		}

		return text;
	}

	/**
	 * Create the result directory for a test
	 * @param dirname the directory name to create
	 */
	private void createDirectoriesChain(String dirname) {
		File dir = new File(dirname);
		// An existing directory ends the recursion, so only the missing ancestors are created.
		if (dir.exists()) {
			return;
		}

		String parent = dir.getParent();
		// getParent is null once a relative path has no more parents, which stops the recursion.
		if (parent != null) {
			this.createDirectoriesChain(parent);
		}

		// Parents are created first because mkdir does not create intermediate directories.
		dir.mkdir();
	}
}

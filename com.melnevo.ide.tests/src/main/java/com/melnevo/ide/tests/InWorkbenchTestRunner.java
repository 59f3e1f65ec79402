package com.melnevo.ide.tests;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.platform.engine.discovery.ClassSelector;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.junit.platform.reporting.legacy.xml.LegacyXmlReportGeneratingListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs every *Test class of this bundle with the JUnit Platform inside the running workbench when
 * -Dmelnevo.runTests=true, writes XML reports and the file 'exitcode' (0 = all passed) to
 * -Dmelnevo.reports, prints 'N passed, N failed' and closes the workbench.
 */
public class InWorkbenchTestRunner implements IStartup {

	/** Starts the tests if requested (called on a background thread once the workbench is up). */
	@Override
	public void earlyStartup() {
		if (Boolean.getBoolean("melnevo.runTests")) {
			new Thread(this::runTests, "Melnevo in-workbench tests").start();
		}
	}

	/** Runs the tests once every early-startup class (e.g. the plug-in's editor listener) has run. */
	private void runTests() {
		try {
			Job.getJobManager().join("earlyStartup", null);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Path reports = Path.of(System.getProperty("melnevo.reports", "test-reports"));
		int exitCode = 1;
		Thread thread = Thread.currentThread();
		ClassLoader oldLoader = thread.getContextClassLoader();
		try {
			// JUnit finds its TestEngines with ServiceLoader on the context class loader: use this
			// bundle's loader, whose Bundle-ClassPath holds the JUnit jars (and their META-INF/services).
			thread.setContextClassLoader(InWorkbenchTestRunner.class.getClassLoader());
			Bundle bundle = FrameworkUtil.getBundle(InWorkbenchTestRunner.class);
			List<ClassSelector> selectors = new ArrayList<>();
			Enumeration<URL> entries = bundle.findEntries("com/melnevo/ide/tests", "*Test.class", true);
			while (entries != null && entries.hasMoreElements()) {
				String path = entries.nextElement().getPath();
				String className = path.substring(1, path.length() - ".class".length()).replace('/', '.');
				selectors.add(selectClass(bundle.loadClass(className)));
			}
			LauncherDiscoveryRequest request = LauncherDiscoveryRequestBuilder.request().selectors(selectors).build();
			Launcher launcher = LauncherFactory.create();
			SummaryGeneratingListener summaryListener = new SummaryGeneratingListener();
			Files.createDirectories(reports);
			PrintWriter out = new PrintWriter(System.out, true);
			launcher.execute(request, summaryListener, new LegacyXmlReportGeneratingListener(reports, out));
			TestExecutionSummary summary = summaryListener.getSummary();
			summary.printTo(out);
			summary.printFailuresTo(out, 20);
			// failed containers (e.g. a throwing @BeforeAll) count as failures too
			long failed = summary.getTotalFailureCount();
			// aborted = an assumption was not met
			long skipped = summary.getTestsSkippedCount() + summary.getTestsAbortedCount();
			out.println(summary.getTestsSucceededCount() + " passed, " + failed + " failed"
					+ (skipped > 0 ? ", " + skipped + " skipped" : ""));
			exitCode = failed == 0 && summary.getTestsFoundCount() > 0 ? 0 : 1;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			thread.setContextClassLoader(oldLoader);
			try {
				Files.createDirectories(reports);
				Files.writeString(reports.resolve("exitcode"), Integer.toString(exitCode));
			} catch (Exception e) {
				e.printStackTrace();
			}
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
		}
	}
}

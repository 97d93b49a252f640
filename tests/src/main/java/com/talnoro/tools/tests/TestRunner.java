package com.talnoro.tools.tests;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Started with the framework, before the application: it listens on the port the application is
 * given (system property talnoro.tests.port), plays the tester on the connection the application
 * makes, runs the suite named by talnoro.tests.suite and writes the results to talnoro.tests.results.
 */
public class TestRunner implements BundleActivator {

	private static final Map<String, Class<?>[]> SUITES = new HashMap<String, Class<?>[]>();
	static {
		SUITES.put("project", new Class<?>[] { StartupTest.class, CommandsTest.class, DataModelTest.class, SharedProjectTest.class, StopTest.class }); //$NON-NLS-1$
		SUITES.put("fetch", new Class<?>[] { FetchProjectTest.class }); //$NON-NLS-1$
		SUITES.put("nosync", new Class<?>[] { NoSyncTest.class }); //$NON-NLS-1$
		SUITES.put("notester", new Class<?>[] { RunFromTesterCheckTest.class }); //$NON-NLS-1$
	}

	private Thread runner;

	@Override
	public void start(BundleContext context) throws Exception {
		String port = System.getProperty("talnoro.tests.port"); //$NON-NLS-1$
		ServerSocket server = port == null ? null : new ServerSocket(Integer.parseInt(port), 1, InetAddress.getLoopbackAddress());
		runner = new Thread(() -> run(server), "tests"); //$NON-NLS-1$
		runner.setDaemon(true);
		runner.start();
	}

	private static void run(ServerSocket server) {
		try (PrintWriter out = new PrintWriter(new File(System.getProperty("talnoro.tests.results")), "UTF-8")) { //$NON-NLS-1$ //$NON-NLS-2$
			if (server != null) {
				Peer.connect(server);
			}
			Result result = new JUnitCore().run(SUITES.get(System.getProperty("talnoro.tests.suite"))); //$NON-NLS-1$
			for (Failure failure : result.getFailures()) {
				out.println("FAILED " + failure.getTestHeader()); //$NON-NLS-1$
				out.println(failure.getTrace());
			}
			out.println((result.getRunCount() - result.getFailureCount()) + " passed, " + result.getFailureCount() + " failed"); //$NON-NLS-1$ //$NON-NLS-2$
			out.flush();
			Peer.stopApplication();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		runner.join(60000);
	}
}

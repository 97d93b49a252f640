/*
 * Runs each suite in an application process of its own and judges it by the results file the test
 * bundle writes there. Each test passes a suite name, whether a tester port is given, and the
 * application arguments; run builds the bundle list, system properties and arguments, starts the
 * process through Tester, waits for it and reads the results.
 */
package com.talnoro.tools.tests;

import static org.junit.Assert.assertTrue;

import com.talnoro.tools.stubs.Tester;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the application in Equinox, as the tester does, with the test bundle that runs one suite
 * inside it; needs a display (DISPLAY, e.g. Xvfb).
 */
public class WorkbenchIT {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private void run(String suite, boolean withPort, String... arguments) throws Exception {
		List<String> bundles = new ArrayList<String>();
		for (File jar : new File(System.getProperty("tests.plugins")).listFiles()) {
			bundles.add(jar.getAbsolutePath());
		}
		// The @start suffix has the framework start the test bundle, whose activator runs the
		// suite.
		bundles.add(System.getProperty("tests.bundle") + "@start");
		File results = new File(folder.getRoot(), "results.txt");
		List<String> vm = new ArrayList<String>(Arrays.asList("-Dtalnoro.tests.suite=" + suite,
				"-Dtalnoro.tests.results=" + results, "-Dtalnoro.tests.cvsRsh=" + System.getProperty("tests.cvsRsh")));
		List<String> applicationArguments = new ArrayList<String>(Arrays.asList(arguments));
		if (withPort) {
			// Binding port 0 yields a free port, closed again before the application starts so the
			// test bundle can bind it; the port goes both to the bundle as a property and to the
			// application as its last argument.
			try (ServerSocket free = new ServerSocket(0)) {
				vm.add("-Dtalnoro.tests.port=" + free.getLocalPort());
				applicationArguments.add(String.valueOf(free.getLocalPort()));
			}
		}
		Process application = Tester.start(bundles, new File(folder.getRoot(), "workspace"), vm,
				applicationArguments.toArray(new String[0])).redirectErrorStream(true)
				.redirectOutput(new File(folder.getRoot(), "console.txt")).start();
		// After five minutes the process is killed; whatever results were written by then are
		// still judged.
		if (!application.waitFor(5, TimeUnit.MINUTES)) {
			application.destroyForcibly();
		}
		String text = results.exists() ? new String(Files.readAllBytes(results.toPath()), StandardCharsets.UTF_8) : "no results";
		System.out.println(suite + ": " + text);
		// Passes only when no test failed and at least one ran: "3 passed, 0 failed" passes, while
		// "0 passed, 0 failed" or "no results" fails.
		assertTrue(text, text.trim().endsWith(" 0 failed") && !text.startsWith("0 passed"));
	}

	@Test
	public void projectNameThenTesterCommands() throws Exception {
		run("project", true, "TestProject", folder.newFolder("TestProject").getAbsolutePath());
	}

	@Test
	public void fetchProjectToken() throws Exception {
		run("fetch", true, "__FETCH_PROJECT__", folder.getRoot().getAbsolutePath());
	}

	@Test
	public void noSyncToken() throws Exception {
		run("nosync", true, "__NO_SYNC__", folder.getRoot().getAbsolutePath());
	}

	@Test
	public void fewerThanThreeArguments() throws Exception {
		// Two arguments and no port, so the application gets fewer than three arguments.
		run("notester", false, "TestProject", folder.getRoot().getAbsolutePath());
	}
}

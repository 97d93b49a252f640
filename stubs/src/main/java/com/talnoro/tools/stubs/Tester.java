/*
 * A plain stand-in for the tester, the program that starts this application and drives it over a
 * socket on this machine. It listens on a free loopback port, starts the application in Equinox with
 * PROJECT PATH PORT and a workspace folder, prints every message the application sends, and sends
 * every line typed on its standard input (words separated by spaces go out as the message's key and
 * arguments).
 */
package com.talnoro.tools.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Tester {

	/** Separates a message's key and arguments on the wire. */
	static final String SEPARATOR = "\t"; //$NON-NLS-1$

	private static final String[] STARTED_BUNDLES = { "org.apache.felix.scr@2:start", "org.eclipse.equinox.common@2:start", //$NON-NLS-1$ //$NON-NLS-2$
			"org.eclipse.equinox.event@2:start", "org.eclipse.core.runtime@start" }; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Usage: Tester PROJECT PATH [WORKSPACE]. The bundles are read from the folder named by the
	 * system property tester.plugins (default runtime/target/plugins).
	 */
	public static void main(String[] args) throws Exception {
		File plugins = new File(System.getProperty("tester.plugins", "runtime/target/plugins")); //$NON-NLS-1$ //$NON-NLS-2$
		File workspace = new File(args.length > 2 ? args[2] : "target/workspace"); //$NON-NLS-1$
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			List<String> bundles = new ArrayList<String>();
			for (File jar : plugins.listFiles()) {
				bundles.add(jar.getAbsolutePath());
			}
			Process application = start(bundles, workspace, new ArrayList<String>(), args[0], args[1],
					String.valueOf(server.getLocalPort())).inheritIO().start();
			Socket socket = server.accept();
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			Thread typing = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
					for (String line; (line = in.readLine()) != null;) {
						out.write(String.join(SEPARATOR, line.trim().split("\\s+")) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
						out.flush();
					}
				} catch (IOException e) {
					// the application has gone
				}
			});
			typing.setDaemon(true);
			typing.start();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null;) {
				System.out.println("<< " + line.replace(SEPARATOR, " ")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			System.exit(application.waitFor());
		}
	}

	/**
	 * Prepares the start of the application in Equinox from the given bundle jars (each may end in a start level
	 * such as "@start"), with a configuration of its own beside the workspace, the given JVM
	 * arguments and the application arguments.
	 */
	public static ProcessBuilder start(List<String> jars, File workspace, List<String> vmArguments, String... applicationArguments)
			throws IOException {
		File configuration = new File(workspace.getAbsoluteFile().getParentFile(), workspace.getName() + ".configuration"); //$NON-NLS-1$
		configuration.mkdirs();
		File framework = null;
		File launcher = null;
		List<String> bundles = new ArrayList<String>();
		for (String jar : jars) {
			String name = new File(jar).getName();
			if (name.startsWith("org.eclipse.osgi-")) { //$NON-NLS-1$
				framework = new File(jar);
				continue;
			}
			if (name.startsWith("org.eclipse.equinox.launcher-")) { //$NON-NLS-1$
				launcher = new File(jar);
				continue;
			}
			String entry = "reference:file:" + jar; //$NON-NLS-1$
			for (String started : STARTED_BUNDLES) {
				if (name.startsWith(started.substring(0, started.indexOf('@')) + "-")) { //$NON-NLS-1$
					entry += started.substring(started.indexOf('@'));
				}
			}
			bundles.add(entry);
		}
		Files.write(new File(configuration, "config.ini").toPath(), Arrays.asList( //$NON-NLS-1$
				"osgi.bundles=" + String.join(",", bundles), //$NON-NLS-1$ //$NON-NLS-2$
				"osgi.bundles.defaultStartLevel=4", //$NON-NLS-1$
				"eclipse.application=com.talnoro.tools.application")); //$NON-NLS-1$

		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		// The launcher, unlike the framework's own main, shuts the framework down and exits when the
		// application ends.
		command.add("-Dosgi.framework=" + framework.toURI()); //$NON-NLS-1$
		command.addAll(vmArguments);
		command.addAll(Arrays.asList("-jar", launcher.getAbsolutePath(), "-configuration", //$NON-NLS-1$ //$NON-NLS-2$
				configuration.toURI().toString(), "-data", workspace.getAbsolutePath(), "-consoleLog")); //$NON-NLS-1$ //$NON-NLS-2$
		command.addAll(Arrays.asList(applicationArguments));
		return new ProcessBuilder(command);
	}
}

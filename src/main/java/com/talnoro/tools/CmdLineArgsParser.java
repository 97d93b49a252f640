package com.talnoro.tools;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * <p>
 * This is responsible for parsing the command-line application arguments passed
 * to this application
 * </p>
 */
public class CmdLineArgsParser {

	/**
	 * Holds only the arguments that do not start with "-", in their original order, or null when
	 * given null.
	 */
	private final String[] commandLineArgs;

	/**
	 * Constructor
	 * 
	 * @param commandLineArgs
	 *            The command-line arguments passed to the application as defined
	 *            according to {@link Platform#getApplicationArgs()}.
	 */
	public CmdLineArgsParser(String[] commandLineArgs)
			throws IllegalArgumentException {

		if (commandLineArgs != null) {
			List<String> positionalArgs = new ArrayList<String>();

			for (int i = 0; i < commandLineArgs.length; i++) {
				// For example, ["-clean", "Proj", "/p", "5000"] becomes ["Proj", "/p", "5000"].
				if (!commandLineArgs[i].startsWith("-")) {
					positionalArgs.add(commandLineArgs[i]);
				}
			}

			commandLineArgs = positionalArgs.toArray(new String[positionalArgs.size()]);
		}

		this.commandLineArgs = commandLineArgs;
	}

	/**
	 * <p>
	 * Determine whether or not the command-line arguments are valid. This can
	 * be used as a rudimentary check to ensure that the commands passed in are
	 * actually passed through from the IBM Rational Integration Tester.
	 * </p>
	 * 
	 * @return <code>true</code> if the command-line arguments are valid;
	 *         <code>false</code> otherwise.
	 */
	public boolean validate() {
		// Should at the very least have supplied the project name, project
		// path and socket port
		if (commandLineArgs == null) {
			return false;
		}

		// Three positional arguments are needed: name, path and port. Any beyond the third are
		// ignored.
		if (commandLineArgs.length < 3) {
			return false;
		}

		return true;
	}

	/**
	 * <p>
	 * Extracts the project name from the first of the command-line arguments,
	 * if possible
	 * </p>
	 * 
	 * @return The name of the project if available; <code>null</code>
	 *         otherwise.
	 */
	public String getProjectName() {
		return commandLineArgs != null && commandLineArgs.length > 0 ? commandLineArgs[0] : null;
	}

	/**
	 * <p>
	 * Extracts the project path from the second of the command-line arguments,
	 * if possible
	 * </p>
	 * 
	 * @return The path of the project if available; <code>null</code> otherwise.
	 */
	public String getProjectPath() {
		return commandLineArgs != null && commandLineArgs.length > 1 ? commandLineArgs[1] : null;
	}
	
	/**
	 * <p>
	 * Extract the socket port from command-line arguments if possible
	 * </p>
	 * 
	 * @return The socket port number
	 * @throws IllegalArgumentException
	 *             If the socket port cannot be parsed
	 */
	public int getSocketPort() {
		String port = commandLineArgs != null && commandLineArgs.length > 2 ? commandLineArgs[2] : null;
		if (port == null) {
			// -1 means no socket. The startup caller only starts the handler for a port above 0.
			return -1;
		}

		// isNumeric accepts only digits, with no sign or spaces, so "80a" throws. An empty string
		// passes this check, and toInt then yields -1.
		if (!StringUtils.isNumeric(port)) {
			throw new IllegalArgumentException(
					"Socket port is invalid: " + port); //$NON-NLS-1$
		}

		return NumberUtils.toInt(port, -1);
	}
}

package com.talnoro.tools;

/**
 * A command the tester can send. The command processor validates the arguments of each received
 * message before it executes the command.
 */
public interface Command {

	/**
	 * Executes the command.
	 * 
	 * @param command
	 *            The key the command was received under
	 * @param arguments
	 *            The arguments of the received message
	 * @throws Exception
	 *             If the command fails
	 */
	void execute(String command, String[] arguments) throws Exception;

	/**
	 * Checks the arguments before {@link #execute(String, String[])} is called.
	 * 
	 * @param arguments
	 *            The arguments of the received message
	 * @throws IllegalArgumentException
	 *             If the arguments are not acceptable
	 */
	void validateArguments(String[] arguments);
}

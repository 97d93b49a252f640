package com.talnoro.tools;

/**
 * One message exchanged with the tester: its command key and its arguments.
 */
public class Message {

	private final String command;
	private final String[] arguments;

	/**
	 * Constructor
	 * 
	 * @param command
	 *            The command key on the wire
	 * @param arguments
	 *            The arguments, in wire order
	 */
	public Message(String command, String... arguments) {
		this.command = command;
		this.arguments = arguments;
	}

	public String getCommand() {
		return command;
	}

	public String[] getArguments() {
		return arguments;
	}
}

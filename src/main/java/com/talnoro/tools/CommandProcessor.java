package com.talnoro.tools;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands each received message to the command registered under its key. A message without a
 * command, with rejected arguments or with a failing command is only logged.
 */
public class CommandProcessor {

	private static final Logger LOGGER = Logger.getLogger(CommandProcessor.class.getName());

	private final Map<String, Command> commands;

	/**
	 * Constructor
	 * 
	 * @param commands
	 *            The map of command key to command, used as given
	 */
	public CommandProcessor(Map<String, Command> commands) {
		this.commands = commands;
	}

	public void addCommand(String commandKey, Command command) {
		commands.put(commandKey, command);
	}

	/**
	 * Validates the message's arguments, then executes its command, on the calling thread.
	 * 
	 * @param message
	 *            The received message
	 */
	public void process(Message message) {
		Command command = commands.get(message.getCommand());
		if (command == null) {
			LOGGER.warning("No command registered for: " + message.getCommand()); //$NON-NLS-1$
			return;
		}

		try {
			command.validateArguments(message.getArguments());
			command.execute(message.getCommand(), message.getArguments());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Command " + message.getCommand() + " failed with arguments " //$NON-NLS-1$ //$NON-NLS-2$
					+ Arrays.toString(message.getArguments()), e);
		}
	}
}

/*
 * Builds each outgoing Message with its MessageType's name as key and any arguments in the order
 * the tester reads them.
 */
package com.talnoro.tools;

/**
 * Creates the messages sent to the tester.
 */
public final class MessageFactory {

	/**
	 * Only the static factories are used; no instance is made.
	 */
	private MessageFactory() {
	}

	public static Message createAppStartedMessage() {
		// Carries no arguments, so it is sent as the bare key.
		return new Message(MessageType.APP_STARTED.getCommand());
	}

	public static Message createClosingMessage() {
		return new Message(MessageType.CLOSING.getCommand());
	}

	public static Message createRefreshMessage() {
		return new Message(MessageType.REFRESH.getCommand());
	}

	public static Message createSaveAllMessage() {
		return new Message(MessageType.SAVE_ALL.getCommand());
	}

	public static Message createFetchedProjectMessage(String projectName, String projectFolder) {
		return new Message(MessageType.FETCHED_PROJECT.getCommand(), projectName, projectFolder);
	}

	public static Message createNewWizardCancelledMessage(String callbackId) {
		return new Message(MessageType.NEW_WIZARD_CANCELLED.getCommand(), callbackId);
	}

	/**
	 * @param path
	 *            The project-relative path of the new file; empty when none is known
	 */
	public static Message createNewWizardCompletedMessage(String callbackId, String path) {
		// An empty path still goes out as an empty trailing argument, so this message always has
		// two arguments.
		return new Message(MessageType.NEW_WIZARD_COMPLETED.getCommand(), callbackId, path);
	}
}

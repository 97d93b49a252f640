package com.talnoro.tools;

/**
 * The kinds of message exchanged with the tester. The first group is received from the tester, the
 * second is sent to it.
 */
public enum MessageType {
	STOP, SYNC, OPEN_MODEL, OPEN_FILE, START_NEW_WIZARD, CLEAN_EDITORS, DIRTY_EDITORS,

	APP_STARTED, CLOSING, REFRESH, SAVE_ALL, FETCHED_PROJECT, NEW_WIZARD_CANCELLED, NEW_WIZARD_COMPLETED;

	/**
	 * @return The key of this kind on the wire
	 */
	public String getCommand() {
		return name();
	}
}

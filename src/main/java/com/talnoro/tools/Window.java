package com.talnoro.tools;

import org.eclipse.swt.widgets.Shell;

/**
 * The workbench window as the tester sees it: a window of another program.
 */
public class Window {

	private final Shell shell;

	public Window(Shell shell) {
		this.shell = shell;
	}

	/**
	 * Raises the shell above the windows of other programs. Must be called on the UI thread.
	 */
	public void bringToFront() {
		// Minimising and then restoring lets forceActive raise the shell even when it was
		// minimised or another program holds the focus.
		shell.setMinimized(true);
		shell.setMinimized(false);
		shell.forceActive();
	}
}

package com.talnoro.tools;

import com.talnoro.tools.nls.GHMessages;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * This class controls all aspects of the application's execution
 */
public class Application implements IApplication {
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext
	 * )
	 */
	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();

		// The display is disposed on every path out of here, including the early return and any
		// exception from the workbench.
		try {
			// Ensures that this application can only be run from the IBM
			// Rational Integration Tester
			if (!validateCmdLineArguments(display)) {
				// Exits without creating a workbench. The information dialog is the only feedback
				// the user sees.
				return EXIT_OK;
			}

			final int returnCode = PlatformUI.createAndRunWorkbench(display,
					new ApplicationWorkbenchAdvisor());

			if (returnCode == PlatformUI.RETURN_RESTART) {
				return IApplication.EXIT_RESTART;
			}

			return IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	/**
	 * Validate the command-line arguments. This offers a simple security check
	 * to ensure that this application is only run from IRIT.
	 * 
	 * @param display
	 *            The current display in use
	 * @return <code>true</code> if the arguments passed are valid;
	 *         <code>false</code> otherwise.
	 */
	private boolean validateCmdLineArguments(Display display) {
		// This needs the plugin to be started already, or getDefault() is null.
		CmdLineArgsParser parser = Activator.getDefault()
				.getCmdLineArgsParser();

		if (!parser.validate()) {
			MessageDialog
					.openInformation(
							display.getActiveShell(),
							GHMessages.Application_runFromIBMRationalIntegrationTester,
							GHMessages.Application_applicationShouldBeRunFromRITOnly);

			return false;
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.equinox.app.IApplication#stop()
	 */
	public void stop() {
		final IWorkbench workbench = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench() : null;
		if (workbench == null)
			return;

		final Display display = workbench.getDisplay();
		// syncExec runs the close on the UI thread. The disposed check stops a close after the
		// display is already gone.
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed())
					workbench.close();
			}
		});
	}
}

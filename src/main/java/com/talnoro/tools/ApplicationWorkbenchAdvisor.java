package com.talnoro.tools;

import com.talnoro.tools.commands.ExternalCommandHandler;
import com.talnoro.tools.nls.GHMessages;
import com.talnoro.tools.scm.Fetcher;
import com.talnoro.tools.scm.Synchroniser;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.internal.ui.TeamUIPlugin;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.ide.application.IDEWorkbenchAdvisor;
import org.eclipse.ui.progress.UIJob;

/**
 * This controls the overall appearance and behavior of the workbench
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	private static final Logger LOGGER = Logger.getLogger(ApplicationWorkbenchAdvisor.class.getName());

	private IWorkbenchConfigurer configurer;

	/*
	 * (non-Javadoc) Preserve the workbench configurer and initialize the
	 * workbench. Implementations must call this to ensure that the workbench
	 * can correctly keep track of the workbench's state.
	 */
	@Override
	public void initialize(IWorkbenchConfigurer configurer) {
		// Kept so the fetch and sync jobs can reach the active window's shell.
		this.configurer = configurer;

		// Borrows the IDE advisor's initialization. The override hands it this workbench's
		// configurer, which the workbench never gave it because it is not the real advisor.
		IDEWorkbenchAdvisor ideAdvisor = new IDEWorkbenchAdvisor() {
			@Override
			protected IWorkbenchConfigurer getWorkbenchConfigurer() {
				return configurer;
			}
		};
		ideAdvisor.initialize(configurer);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.application.WorkbenchAdvisor#createWorkbenchWindowAdvisor
	 * (org.eclipse.ui.application.IWorkbenchWindowConfigurer)
	 */
	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
			IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.application.WorkbenchAdvisor#getInitialWindowPerspectiveId
	 * ()
	 */
	@Override
	public String getInitialWindowPerspectiveId() {
		return SynchronisationPerspective.ID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.application.WorkbenchAdvisor#postStartup()
	 */
	@Override
	public void postStartup() {
		// Deferred to a later turn of the UI event loop so the work runs after startup has
		// finished.
		Display.getDefault().asyncExec(new PostStartup(this));
	}

	/**
	 * Runs once after startup. It may start the socket handler, then fetch or synchronise,
	 * depending on the positional arguments.
	 */
	private static final class PostStartup implements Runnable {
		
		private final ApplicationWorkbenchAdvisor advisor;

		public PostStartup(ApplicationWorkbenchAdvisor applicationWorkbenchAdvisor) {
			advisor = applicationWorkbenchAdvisor;
		}

		@Override
		public void run() {
			// Done before any synchronisation can start, so that no perspective switch prompt
			// appears.
			advisor.disableSyncPerspectivePrompt();

			// Start the external command handler; unless specified otherwise
			// in the command-line arguments
			ExternalCommandHandler externalCommandHandler = Activator
					.getDefault().getExternalCommandHandler();
			CmdLineArgsParser parser = Activator.getDefault()
					.getCmdLineArgsParser();

			// Gives -1 when there is no third argument, or when the digits overflow an int. An
			// IllegalArgumentException from a non-numeric port escapes this run().
			int socketPort = parser.getSocketPort();
			if (socketPort > 0) {
				externalCommandHandler.setSocketPort(socketPort);
				// The handler is started before the first send, so the started message goes out on
				// a live connection.
				externalCommandHandler.start();

				externalCommandHandler.send(MessageFactory
						.createAppStartedMessage());
			}

			// Either 1) Nothing should happen, or 2) Need to synchronise
			// project...
			if ("__NO_SYNC__".equals(parser.getProjectName()) || parser.getProjectName() == null) {
				// Do not do anything
			} else {
				// Start the process for fetching the project - if the fetch
				// project magic token has been passed through
				if ("__FETCH_PROJECT__".equals(parser.getProjectName())) {
					// With the fetch token, the second argument is the path to fetch from.
					advisor.fetchProject(parser.getProjectPath());
				}

				// Try to perform a project synchronisation
				else {
					// Any other first argument is taken as a real project name.
					advisor.synchroniseProject(parser.getProjectName(), parser.getProjectPath());
				}
			}
		}
	}

	/**
	 * <p>
	 * Start the process for fetching the project with the specified path
	 * </p>
	 * 
	 * @param projectPath
	 *            The path to the project to fetch
	 */
	private void fetchProject(final String projectPath) {
		// This runs on the UI thread because it opens a window over the active shell.
		final UIJob projectFetcherJob = new UIJob(
				GHMessages.ApplicationWorkbenchAdvisor_promptingToFetchProject) {

			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				try {
					Fetcher projectFetcher = new Fetcher();
					projectFetcher.showWindowAndImport(configurer
							.getWorkbench().getActiveWorkbenchWindow()
							.getShell(), projectPath);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, e.getMessage(), e);
				}

				// Always reports OK, so failures show up only in the log, never as an error
				// dialog.
				return Status.OK_STATUS;
			}
		};
		// As a system job it is hidden from the progress views.
		projectFetcherJob.setSystem(true);
		projectFetcherJob.schedule();
	}

	/**
	 * <p>
	 * Perform a synchronisation of the project with the specified
	 * <code>projectName</code>, if relevant
	 * </p>
	 */
	private void synchroniseProject(final String projectName, final String projectPath) {
		final UIJob projectSynchroniseJob = new UIJob(
				GHMessages.ApplicationWorkbenchAdvisor_promptingToSynchroniseProject) {

			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				try {
					Synchroniser projectSynchroniser = new Synchroniser();
					projectSynchroniser.showWindowAndSynchronise(configurer
							.getWorkbench().getActiveWorkbenchWindow()
							.getShell(), projectName, projectPath);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, e.getMessage(), e);
				}

				return Status.OK_STATUS;
			}
		};
		projectSynchroniseJob.setSystem(true);
		// Same pattern as fetchProject: hidden, UI thread, failures only logged.
		projectSynchroniseJob.schedule();
	}

	/**
	 * <p>
	 * Disables the preferences if they have been set to prompt the user every
	 * single time to open up the Synchronize Perspective
	 * </p>
	 */
	@SuppressWarnings("deprecation")
	private void disableSyncPerspectivePrompt() {
		// Runs on every startup, so any value the user chose is replaced with "never". The key
		// string must stay as written, because it is the key Team UI reads.
		IPreferenceStore preferenceStore = TeamUIPlugin.getPlugin()
				.getPreferenceStore();
		preferenceStore
				.setValue(
						"org.eclipse.team.ui.sychronizing_default_perspective_to_show", //$NON-NLS-1$
						"never"); //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.application.WorkbenchAdvisor#postShutdown()
	 */
	@Override
	public void postShutdown() {
		// If no handler was ever requested, this call creates one only to stop it.
		Activator.getDefault().getExternalCommandHandler().stop();
	}
}

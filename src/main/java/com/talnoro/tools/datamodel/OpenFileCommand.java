/*
 * Handles an external request to open one file of a workspace project in a given editor. execute
 * refreshes the whole workspace and reads the project name, project location, project-relative
 * file path and editor id from the arguments. It then schedules a UI job that creates or opens the
 * project through ResourcesFacade. If the file exists, the job stores the editor id as the file's
 * default editor and opens the file; otherwise an information dialog names the missing path. The
 * job always ends by raising the workbench window, and validateArguments requires at least the
 * four arguments that execute reads by index.
 */
package com.talnoro.tools.datamodel;

import com.talnoro.tools.Command;
import com.talnoro.tools.nls.GHMessages;
import com.talnoro.tools.scm.ResourcesFacade;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.progress.UIJob;

public class OpenFileCommand implements Command {

	private static final Logger LOG = Logger.getLogger(OpenFileCommand.class.getName());

	public void execute(String aCommand, String[] anArguments) throws Exception {
		// Refreshing first lets the exists check below see files created outside the workbench
		// since the last refresh.
		ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, null);

		final String projectName = anArguments[0];
		final String projectPath = anArguments[1];
		final String projectRelativeFilePath = anArguments[2];
		final String editorId = anArguments[3];
		final IPath modelFilePath = new Path(projectRelativeFilePath);

		// Workbench, editor and dialog calls need the UI thread, so the work runs in a UIJob.
		UIJob openProjectThenFile = new UIJob(GHMessages.OpenFileCommand_openingFile) {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				try {
					IProject project = ResourcesFacade.createAndOpenProject(projectName, projectPath);
					if (project != null && project.exists()) {
						IFile file = project.getFile(modelFilePath);

						if (file.exists()) {
                            try {
                                // Persistent property the workbench uses to remember a file's default editor
                                QualifiedName name = new QualifiedName("org.eclipse.ui.internal.registry.ResourceEditorRegistry", "EditorProperty");
                                String value = file.getPersistentProperty(name);
                                // The property is written only when it differs, so a repeated
                                // request for the same editor leaves the stored property as it is.
                                if(!editorId.equals(value)){
                                	file.setPersistentProperty(name, editorId);
                                }
                            }catch(Exception e){
                                LOG.log(Level.FINE, "Caught exception setting the default editor for the file", e);
                            }
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(new FileEditorInput(file), editorId);
						} else {
							String message = MessageFormat.format(
									GHMessages.OpenFileCommand_fileNotFound, projectRelativeFilePath);
							MessageDialog.openInformation(getShell(), GHMessages.OpenFileCommand_ritTools, message);
						}

					}
				} catch (CoreException exception) {
					LOG.log(Level.SEVERE, exception.getMessage(), exception);
				}

				// Minimising, restoring and then calling forceActive raises the workbench window;
				// this runs whether or not the file was opened.
				Shell workbenchShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				workbenchShell.setMinimized(true);
				workbenchShell.setMinimized(false);
				workbenchShell.forceActive();

				return Status.OK_STATUS;
			}
		};
		// A non-user job runs without a progress dialog.
		openProjectThenFile.setUser(false);
		openProjectThenFile.schedule();
	}

	private Shell getShell() {
		return Display.getCurrent().getActiveShell();
	}

	public void validateArguments(String[] arguments) {
		if (arguments.length < 4) {
			String message = MessageFormat.format(GHMessages.OpenFileCommand_tooFewArguments, arguments.length, Arrays.toString(arguments));
			throw new IllegalArgumentException(message);
		}
	}
}

/*
 * Opens a data model file in the Ecore editor on request from an external agent. execute refreshes
 * the workspace, reads project name, project path and project-relative model path, then schedules
 * a UI job. The job opens or creates the project and opens the file with the editor id
 * org.eclipse.emf.ecore.presentation.EcoreEditorID. When the file does not exist, an information
 * dialog names the requested path, and in either case the workbench window is raised afterwards.
 */
package com.talnoro.tools.commands;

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
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.progress.UIJob;

/**
 * Opens the data model file at the location described in the command arguments.
 */
class OpenModelCommand implements Command {

    private static final Logger LOG = Logger.getLogger(OpenModelCommand.class.getName());

    @Override
    public void execute(String command, String[] arguments) throws Exception {
        IResource root = ResourcesPlugin.getWorkspace().getRoot();
        // Refreshes the whole workspace from disk so a model file written outside the workbench is
        // found by exists below.
        root.refreshLocal(IResource.DEPTH_INFINITE, null);

        String projectName = arguments[0];
        String projectPath = arguments[1];
        String projectRelativeModelFilePath = arguments[2];
        final IPath modelFilePath = new Path(projectRelativeModelFilePath);

        final UIJob openProjectThenModel = new UIJob(GHMessages.OpenModelCommand_openingDataModel) {

            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                try {
                    
                    IProject project = ResourcesFacade.createAndOpenProject(projectName, projectPath);
                    // When the project cannot be created or opened, the job skips straight to
                    // raising the window without any message.
                    if (project != null && project.exists()) {
                        IFile ecoreModelFile = project.getFile(modelFilePath);
                        if (ecoreModelFile.exists()) {
                            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(
                                    new FileEditorInput(ecoreModelFile), "org.eclipse.emf.ecore.presentation.EcoreEditorID");
                        } else {
                            MessageDialog.openInformation(getShell(), GHMessages.OpenModelCommand_ibmRITTools, MessageFormat.format(GHMessages.OpenModelCommand_theRequestedDataModelCouldNotBeFound, projectRelativeModelFilePath));
                        }
                    }
                   
                } catch (CoreException exception) {
                    // Only CoreException is caught, so the window-raising steps still run after a
                    // failed open.
                    LOG.log(Level.SEVERE, exception.getMessage(), exception);
                }
                
                // Minimize then restore before forceActive so the workbench window comes to the
                // front once the job is done.
                final Shell workbenchShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                workbenchShell.setMinimized(true);
                workbenchShell.setMinimized(false);
                workbenchShell.forceActive();
                
                return Status.OK_STATUS;
            }
        };
        
        // Runs as a system job, so no progress dialog is shown.
        openProjectThenModel.setUser(false);
        openProjectThenModel.schedule();
    }

    private Shell getShell() {
        // Display.getCurrent is only non-null on the UI thread, which is where the job calls this.
        return Display.getCurrent().getActiveShell();
    }

    @Override
    public void validateArguments(String[] arguments) {
        // Three entries are required, matching the indices 0 to 2 that execute reads; extra
        // entries are ignored.
        if (arguments.length < 3) {
            throw new IllegalArgumentException("Too few arguments were passed to the open model action. Received: " + arguments.length + ": " + Arrays.toString(arguments));
        }
    }
}

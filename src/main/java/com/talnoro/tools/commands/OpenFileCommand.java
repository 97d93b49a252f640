/*
 * Opens a project file in a chosen editor on request from an external agent. execute refreshes the
 * workspace, reads project name, project path, project-relative file path and editor id, then
 * schedules a UI job. The job opens or creates the project, records the editor id as the file's
 * preferred editor and opens the file with it. A missing file produces an information dialog
 * instead, and the workbench window is raised afterwards unless an unexpected exception escapes.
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
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.progress.UIJob;

class OpenFileCommand implements Command {
    
    private static final Logger LOG = Logger.getLogger(OpenFileCommand.class.getName());

    @Override
    public void execute(String command, String[] arguments) throws Exception {
        
        IResource root = ResourcesPlugin.getWorkspace().getRoot();
        root.refreshLocal(IResource.DEPTH_INFINITE, null);

        String projectName = arguments[0];
        String projectPath = arguments[1];
        String projectRelativeFilePath = arguments[2];
        String editorId = arguments[3];
        final IPath modelFilePath = new Path(projectRelativeFilePath);

        final UIJob openProjectThenFile = new UIJob(GHMessages.OpenFileCommand_openingFile) {

            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                try {

                    // Nothing is opened and no message is shown when the project cannot be created
                    // or opened.
                    IProject project = ResourcesFacade.createAndOpenProject(projectName, projectPath);
                    if (project != null && project.exists()) {
                        IFile file = project.getFile(modelFilePath);
                        if (file.exists()) {

                            //Set as preferred editor for next time.
                            try {
                                // Stores the editor id in the persistent property the workbench
                                // editor registry reads, so later opens of this file from the
                                // workbench pick the same editor.
                                QualifiedName editorProperty = new QualifiedName("org.eclipse.ui.internal.registry.ResourceEditorRegistry", "EditorProperty");
                                String value = file.getPersistentProperty(editorProperty);
                                // Written only when it differs from the stored value.
                                if (!editorId.equals(value)) {
                                    file.setPersistentProperty(editorProperty, editorId);
                                }
                            } catch (Exception e) {
                                // Failing to record the preferred editor is logged at FINE and
                                // does not stop the file from opening.
                                LOG.log(Level.FINE, "Caught exception setting the default editor for the file", e);
                            }

                            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(
                                    new FileEditorInput(file), editorId);
                        } else {
                            String message = MessageFormat.format(GHMessages.OpenFileCommand_fileNotFound, projectRelativeFilePath);
                            MessageDialog.openInformation(getShell(), GHMessages.OpenFileCommand_ritTools, message);
                        }
                    }

                } catch (CoreException exception) {
                    // Only CoreException is caught here, after which the window-raising steps
                    // below still run.
                    LOG.log(Level.SEVERE, exception.getMessage(), exception);
                }

                // Minimizing then restoring before forceActive raises and focuses the workbench
                // window after the job, whether or not the file was opened.
                Shell workbenchShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                workbenchShell.setMinimized(true);
                workbenchShell.setMinimized(false);
                workbenchShell.forceActive();

                return Status.OK_STATUS;
            }
        };

        openProjectThenFile.setUser(false);
        openProjectThenFile.schedule();
    }

    private Shell getShell() {
        // Display.getCurrent returns a display only on the UI thread, so this is only usable from
        // inside runInUIThread.
        return Display.getCurrent().getActiveShell();
    }

    @Override
    public void validateArguments(String[] arguments) {
        // execute reads indices 0 to 3, so four entries are required; extra entries are ignored.
        if (arguments.length < 4) {
            final String message = MessageFormat.format(GHMessages.OpenFileCommand_tooFewArguments, arguments.length, Arrays.toString(arguments));
            throw new IllegalArgumentException(message);
        }
    }
}

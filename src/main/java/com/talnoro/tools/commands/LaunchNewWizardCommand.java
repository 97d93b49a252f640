/*
 * Opens a new-resource wizard for a project and can report the outcome back. execute refreshes the
 * workspace, reads five positional arguments (project name, project path, file path, wizard id,
 * callback id) and schedules a StartWizardJob on the UI thread. The job opens or creates the
 * project, looks the wizard up in the workbench's new-wizard registry, pre-fills it when it is a
 * DFDL or import-from-source wizard, and shows it in a dialog. When a callback id is given, it
 * sends a cancelled or completed message, with the new file's project-relative path, through the
 * external command handler.
 */
package com.talnoro.tools.commands;

import com.talnoro.tools.Activator;
import com.talnoro.tools.Command;
import com.talnoro.tools.Message;
import com.talnoro.tools.MessageFactory;
import com.talnoro.tools.scm.ResourcesFacade;
import com.ibm.dfdl.importer.framework.wizards.ImportFromSourceWizard;
import com.ibm.dfdl.ui.wizards.NewDFDLWizard;
import com.ibm.dfdl.ui.wizards.NewDFDLWizardModel;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.wizards.IWizardDescriptor;

/**
 * Launches the specified wizard in a UIThread.
 *
 */
public class LaunchNewWizardCommand implements Command {

    /**
     * Carries the command's values until the job runs on the UI thread.
     */
    private static final class StartWizardJob extends UIJob {
        private final String wizardId;
        private final String projectName;
        private final String projectPath;
        private final String filePath;
        private final String callbackId;

        private StartWizardJob(String name, String wizardId, String projectName, String projectPath, String filePath, String callbackId) {
            super(name);
            this.wizardId = wizardId;
            this.projectName = projectName;
            this.projectPath = projectPath;
            this.filePath = filePath;
            this.callbackId = callbackId;
        }

        @Override
        public IStatus runInUIThread(IProgressMonitor monitor) {

            try {
                IWorkbench workbench = PlatformUI.getWorkbench();
                Shell shell = workbench.getActiveWorkbenchWindow().getShell();
                shell.forceActive();

                IProject project = ResourcesFacade.createAndOpenProject(projectName, projectPath);
                if (project != null && project.exists()) {

                    IFile file = null;
                    // A blank file path leaves file null, so the wizard keeps its own folder and
                    // file name defaults.
                    if (StringUtils.isNotBlank(filePath)) {
                        file = project.getFile(new Path(filePath));
                    }

                    IWizardDescriptor descriptor = workbench.getNewWizardRegistry().findWizard(wizardId);
                    if (descriptor != null) {
                        IWizard wizard = descriptor.createWizard();
                        prepareWizard(wizard, project, file);

                        WizardDialog dialog = new WizardDialog(shell, wizard);
                        dialog.setTitle(wizard.getWindowTitle());
                        // WizardDialog blocks on open until the dialog closes, so the return code
                        // read below is final.
                        dialog.open();

                        if (StringUtils.isNotBlank(callbackId)) {
                            IFile newFile = null;
                            // Only a finished wizard is asked for its new file; otherwise newFile
                            // stays null.
                            if (dialog.getReturnCode() == Window.OK) {
                                newFile = getNewFile(wizard);
                            }
                            sendCallback(dialog.getReturnCode(), newFile);
                        }   
                    }
                }

            } catch (Throwable t) {
                // Failures are only logged and the job still returns OK; a failure before the
                // callback step means no callback is sent.
                LOG.log(Level.SEVERE, t.getMessage(), t);
            }

            return Status.OK_STATUS;
        }

        private void sendCallback(int result, IFile file) {
            Message msg;
            // Only Window.CANCEL counts as cancelled; any other return code is reported as
            // completed with the file's project-relative path, or an empty path when there is no
            // file. For example, a file at schemas/a.xsd in the project gives the path
            // schemas/a.xsd.
            if (result == Window.CANCEL) {
                msg = MessageFactory.createNewWizardCancelledMessage(callbackId);
            } else {
                String path = "";
                if (file != null) {
                    path = file.getProjectRelativePath().toString();
                }
                msg = MessageFactory.createNewWizardCompletedMessage(callbackId, path);
            }

            // Goes through the plugin's shared handler, whose send drops the message when no
            // socket client is connected.
            Activator.getDefault().getExternalCommandHandler().send(msg);

        }

        /**
         * Only the DFDL wizard gets project, folder and file name, and the folder only when the
         * file's parent is a folder: schemas/a.xsd gives folder schemas and name a.xsd, while
         * a.xsd at the project root sets just the name. The import-from-source wizard receives the
         * project name only.
         */
        private static void prepareWizard(IWizard wizard, IProject project, IFile file) {

            if (wizard instanceof NewDFDLWizard) {
                NewDFDLWizardModel model = ((NewDFDLWizard) wizard).getModel();
                model.setProject(project);

                if (file != null) {
                    IContainer parent = file.getParent();
                    if (parent instanceof IFolder) {
                        model.setFolder(parent.getProjectRelativePath().toString());
                    }
                    model.setDFDLFileName(file.getName());
                }
            }

            if (wizard instanceof ImportFromSourceWizard) {
                ((ImportFromSourceWizard) wizard).getProvider().getImportOptions().setProjectName(project.getName());
            }
        }

        /**
         * Any other wizard type yields null, so its completed callback carries an empty path.
         */
        private static IFile getNewFile(IWizard wizard) {
            //Cast to wizard class type, as we dont have all the wizard properties on the base interface.
            if (wizard instanceof NewDFDLWizard) {
                NewDFDLWizardModel model = ((NewDFDLWizard) wizard).getModel();
                return model.getDFDLFile();
            } else if (wizard instanceof ImportFromSourceWizard) {
                return ((ImportFromSourceWizard) wizard).getProvider().getImportOptions().getSchemaFile();
            }
            return null;
        }
    }

    private static final Logger LOG = Logger.getLogger(LaunchNewWizardCommand.class.getName());

    @Override
    public void execute(String command, String[] arguments) throws Exception {

        IResource root = ResourcesPlugin.getWorkspace().getRoot();
        // Refreshes the whole workspace from disk first, so files created outside the workbench
        // are visible when the project and file are looked up.
        root.refreshLocal(IResource.DEPTH_INFINITE, null);

        String projectName = arguments[0];
        String projectPath = arguments[1];
        String filePath = arguments[2];
        String wizardId = arguments[3];
        String callbackId = arguments[4];

        UIJob startWizardJob = new StartWizardJob("Starting Wizard", wizardId, projectName, projectPath, filePath, callbackId);
        // Scheduled as a system job, not a user job, so no progress dialog is shown.
        startWizardJob.setUser(false);
        startWizardJob.schedule();
    }

    @Override
    public void validateArguments(String[] arguments) throws IllegalArgumentException {
        // Five entries are required because execute reads indices 0 to 4; extra entries are
        // ignored.
        if (arguments.length < 5) {
            throw new IllegalArgumentException("Too few arguments were passed to the launch new wizard command. Received: " + arguments.length + ": " + Arrays.toString(arguments));
        }
    }
}

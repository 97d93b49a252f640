/*
 * Handles an external request to show an Ecore model as an EcoreTools diagram. execute refreshes
 * the workspace, reads the project name, project location and project-relative model path, and
 * schedules a UI job that creates or opens the project through ResourcesFacade. If the model
 * exists and a sibling file with the same base name and an ecorediag extension exists, that
 * diagram opens in the EcoreTools diagram editor. If only the model exists,
 * launchInitDiagramWizardFor builds the diagram file, and if the model is missing an information
 * dialog says so. The job always ends by raising the workbench window, and validateArguments
 * requires at least three arguments.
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
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecoretools.diagram.part.EcoreDiagramEditorPlugin;
import org.eclipse.emf.ecoretools.diagram.part.EcoreNewDiagramFileWizard;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.gmf.runtime.emf.core.GMFEditingDomainFactory;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.progress.UIJob;

public class OpenModelCommand implements Command {

	private static final Logger LOG = Logger.getLogger(OpenModelCommand.class.getName());

	public void execute(String aCommand, String[] anArguments) throws Exception {
		// Refreshing the whole tree first lets the exists checks see model and diagram files
		// written outside the workbench.
		ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, null);

		final String projectName = anArguments[0];
		final String projectPath = anArguments[1];
		final String projectRelativeModelFilePath = anArguments[2];
		final IPath modelFilePath = new Path(projectRelativeModelFilePath);

		UIJob openProjectThenModel = new UIJob(GHMessages.OpenModelCommand_openingDataModel) {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				try {
					IProject project = ResourcesFacade.createAndOpenProject(projectName, projectPath);
					if (project != null && project.exists()) {
						IFile ecoreModelFile = project.getFile(modelFilePath);

						if (ecoreModelFile.exists()) {
							IPath projectRelativePathToEcoreFile = ecoreModelFile.getProjectRelativePath();
							// For example, model/orders.ecore maps to model/orders.ecorediag in
							// the same folder.
							IPath projectRelativePathToEcoreDiagramFile = projectRelativePathToEcoreFile.removeFileExtension().addFileExtension("ecorediag"); //$NON-NLS-1$

							if (project.exists(projectRelativePathToEcoreDiagramFile)) {
								IFile dataModelDiagramFile = project.getFile(projectRelativePathToEcoreDiagramFile);
								PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(new FileEditorInput(dataModelDiagramFile), "org.eclipse.emf.ecoretools.diagram.part.EcoreDiagramEditorID"); //$NON-NLS-1$
							}
							else {
								// A missing diagram is created from the model rather than reported
								// as an error.
								launchInitDiagramWizardFor(ecoreModelFile);
							}
						} else {
							MessageDialog.openInformation(getShell(), GHMessages.OpenModelCommand_ibmRITTools,
									MessageFormat.format(GHMessages.OpenModelCommand_theRequestedDataModelCouldNotBeFound, projectRelativeModelFilePath));
						}

					}
				} catch (CoreException exception) {
					// Failures from creating the project or opening the editor are only logged;
					// the job still returns OK and still raises the window.
					LOG.log(Level.SEVERE, exception.getMessage(), exception);
				}

				Shell workbenchShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				workbenchShell.setMinimized(true);
				workbenchShell.setMinimized(false);
				workbenchShell.forceActive();

				return Status.OK_STATUS;
			}
		};
		openProjectThenModel.setUser(false);
		openProjectThenModel.schedule();
	}

	private Shell getShell() {
		return Display.getCurrent().getActiveShell();
	}

	private void launchInitDiagramWizardFor(IFile ecoreModelFile) {
		// The model is addressed by a platform resource URI built from its workspace full path,
		// with the true flag percent-encoding the path.
		URI domainModelURI = URI.createPlatformResourceURI(ecoreModelFile.getFullPath().toString(), true);
		// Each call creates a fresh transactional editing domain, and the model is loaded into
		// that domain's resource set.
		TransactionalEditingDomain editingDomain = GMFEditingDomainFactory.INSTANCE.createEditingDomain();
		ResourceSet resourceSet = editingDomain.getResourceSet();

		EObject diagramRoot = null;
		// The first root object of the loaded resource becomes the diagram root; a load error
		// reported as WrappedException is logged and leaves it null.
		try {
			Resource resource = resourceSet.getResource(domainModelURI, true);
			diagramRoot = resource.getContents().get(0);
		} catch (WrappedException ex) {
			EcoreDiagramEditorPlugin.getInstance().logError("Unable to load resource: " + domainModelURI, ex);//$NON-NLS-1$
		}

		// A null root means loading failed, so an error dialog is shown and no diagram is created.
		if (diagramRoot == null) {
			MessageDialog.openError(getShell(), GHMessages.OpenModelCommand_error, GHMessages.OpenModelCommand_modelFileLoadingFailed);
			return;
		}

		Wizard wizard = new EcoreNewDiagramFileWizard(domainModelURI, diagramRoot, editingDomain);
		wizard.setWindowTitle(GHMessages.OpenModelCommand_initializeNewEcoreToolsDiagramFile);

		String settingsKey = "InitDiagramFile"; //$NON-NLS-1$

		IDialogSettings pluginDialogSettings = EcoreDiagramEditorPlugin.getInstance().getDialogSettings();
		// Wizard settings live in the InitDiagramFile section of the diagram plugin's dialog
		// settings, which is created on first use and reused by later calls.
		IDialogSettings wizardDialogSettings = pluginDialogSettings.getSection(settingsKey);
		if (wizardDialogSettings == null) {
			wizardDialogSettings = pluginDialogSettings.addNewSection(settingsKey);
		}
		wizard.setDialogSettings(wizardDialogSettings);

		// The dialog is created but never opened: create() builds the wizard pages, and
		// performFinish then runs with their default values and no user input. Closing it
		// disposes its shell.
		WizardDialog dialog = new WizardDialog(getShell(), wizard);
		dialog.create();
		wizard.performFinish();
		dialog.close();
	}

	public void validateArguments(String[] arguments) {
		// execute reads only the first three entries, so any extra entries are ignored.
		if (arguments.length < 3) {
			throw new IllegalArgumentException(
					"Too few arguments were passed to the open model action. Received: " + arguments.length + ": " + Arrays.toString(arguments)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
}

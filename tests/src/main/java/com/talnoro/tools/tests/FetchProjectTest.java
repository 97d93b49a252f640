/*
 * Waits for the application to report that it started and for the New Project wizard, checks the
 * workbench window's title, creates a project named Fetched through the workspace API, and expects
 * a FETCHED_PROJECT message before cancelling the wizard.
 */
package com.talnoro.tools.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.talnoro.tools.nls.GHMessages;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/** Job 3: the fetch token opens the New Project wizard and reports the project it adds. */
public class FetchProjectTest {

	@Test
	public void newProjectWizardOpensAndTheAddedProjectIsReported() throws Exception {
		Peer.expect("APP_STARTED"); //$NON-NLS-1$
		WizardDialog wizard = Peer.waitForWizard(org.eclipse.ui.internal.dialogs.NewWizard.class);
		assertEquals(GHMessages.Fetcher_ibmRITToolsFetchProject,
				Peer.ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getText()));
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Fetched"); //$NON-NLS-1$
		project.create(null);
		// The message's arguments are the project name and then its location as an OS path.
		assertArrayEquals(new String[] { "Fetched", project.getLocation().toOSString() }, Peer.expect("FETCHED_PROJECT")); //$NON-NLS-1$ //$NON-NLS-2$
		Peer.press(wizard.getShell(), IDialogConstants.CANCEL_ID);
	}
}

package com.talnoro.tools.tests;

import static org.junit.Assert.assertFalse;

import com.talnoro.tools.nls.GHMessages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/** Job 1: with fewer than three arguments the information dialog shows and no workbench starts. */
public class RunFromTesterCheckTest {

	@Test
	public void informationDialogThenNoWorkbench() throws Exception {
		Peer.press(Peer.waitForShell(GHMessages.Application_runFromIBMRationalIntegrationTester), IDialogConstants.OK_ID);
		assertFalse(PlatformUI.isWorkbenchRunning());
	}
}

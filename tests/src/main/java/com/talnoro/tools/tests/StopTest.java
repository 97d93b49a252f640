package com.talnoro.tools.tests;

import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/** Job 9: STOP closes the application, which says so on its way out. */
public class StopTest {

	@Test
	public void stopClosesTheWorkbenchAndTheClosingMessageGoesOut() throws Exception {
		// Unsaved diagram edits of earlier tests would hold the close at the save prompt.
		Peer.ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
		Peer.send("STOP"); //$NON-NLS-1$
		Peer.expect("CLOSING"); //$NON-NLS-1$
	}
}
